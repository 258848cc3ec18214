// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (Minecraft is not served here): the
// attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute LUCK = new Attribute("attribute.name.luck", 0.0);

    private Attributes() {
    }
}
