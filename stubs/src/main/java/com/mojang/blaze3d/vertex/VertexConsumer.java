// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer (Minecraft is not served here): the vertex
// builder calls the mod makes; implementations here only count or keep what they are given.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int color);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
