// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver (Minecraft is not served here):
// resolving fills the render state with the stack and display context (there are no models to look up).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    /**
     * Level, owner and seed are ignored here.
     */
    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context,
            Level level, LivingEntity owner, int seed) {
        output.stack = stack;
        output.displayContext = context;
    }

    public void updateForLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context,
            LivingEntity entity) {
        updateForTopItem(output, stack, context, entity.level(), entity, 0);
    }
}
