// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionsToRender (Minecraft is not served
// here): no chunk meshes exist; keeps the view rotation the sections were prepared for.
package net.minecraft.client.renderer.chunk;

import org.joml.Matrix4f;

public record ChunkSectionsToRender(Matrix4f viewRotation) {
}
