// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType (Minecraft is not served here):
// a render type's name and texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
