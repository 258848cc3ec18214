// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector (Minecraft is not served here):
// draws nothing; keeps every submitted item and custom geometry (its render type, pose and counted vertices) so
// that they can be read back.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Submissions are recorded, not queued for a later render pass as in Minecraft: items keep a copy
 * of their pose, and each custom geometry renderer runs at once into a consumer that only counts
 * vertices, dropping colour, UV, overlay, light and normals.
 */
public class SubmitNodeCollector {
    public final List<SubmittedItem> items = new ArrayList<>();
    public final List<SubmittedGeometry> geometry = new ArrayList<>();

    public void submitItem(PoseStack poseStack, ItemStack stack, ItemDisplayContext context, int light, int overlay) {
        items.add(new SubmittedItem(stack, context, new Matrix4f(poseStack.last().pose()), light, overlay));
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        int[] vertices = new int[1];
        VertexConsumer counter = new VertexConsumer() {
            @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                vertices[0]++;
                return this;
            }
            @Override public VertexConsumer setColor(int color) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setOverlay(int overlay) { return this; }
            @Override public VertexConsumer setLight(int light) { return this; }
            @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
        };
        renderer.render(poseStack.last(), counter);
        geometry.add(new SubmittedGeometry(renderType, new Matrix4f(poseStack.last().pose()), vertices[0]));
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public record SubmittedItem(ItemStack stack, ItemDisplayContext context, Matrix4f pose, int light, int overlay) {
    }

    public record SubmittedGeometry(RenderType renderType, Matrix4f pose, int vertices) {
    }
}
