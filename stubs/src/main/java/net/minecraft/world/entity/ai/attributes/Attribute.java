// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute (Minecraft is not served here): an
// attribute's id and default value.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String descriptionId, double defaultValue) {
}
