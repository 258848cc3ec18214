// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState (Minecraft is not served here):
// keeps the stack and display context it was resolved for and submits them as one item.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
    ItemStack stack;
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    /**
     * Empty here means no stack; the game counts model layers instead.
     */
    public boolean isEmpty() {
        return stack == null || stack.isEmpty();
    }

    /** No models are loaded here; every item has the plain full-block item model, the unit cube. */
    public AABB getModelBoundingBox() {
        return new AABB(0, 0, 0, 1, 1, 1);
    }

    /**
     * outlineColor is ignored here.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        collector.submitItem(poseStack, stack, displayContext, light, overlay);
    }
}
