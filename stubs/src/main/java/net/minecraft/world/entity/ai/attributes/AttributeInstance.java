// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance (Minecraft is not served
// here): one entity's value of an attribute; plain: no modifiers, the value is the base value.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.defaultValue();
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /**
     * Returns the base value alone, while Minecraft also applies modifiers.
     */
    public double getValue() {
        return baseValue;
    }
}
