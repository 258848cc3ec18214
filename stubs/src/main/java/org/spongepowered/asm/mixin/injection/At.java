// Stand-in for Sponge's org.spongepowered.asm.mixin.injection.At (Sponge mixin is not served here): annotation only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();
}
