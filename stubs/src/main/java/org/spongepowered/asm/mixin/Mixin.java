// Stand-in for Sponge's org.spongepowered.asm.mixin.Mixin (Sponge mixin is not served here): the annotation only;
// nothing applies mixins here.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Mixin {
    String[] targets() default {};

    boolean remap() default true;
}
