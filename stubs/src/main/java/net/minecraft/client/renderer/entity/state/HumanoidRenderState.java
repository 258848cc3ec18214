// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.HumanoidRenderState (Minecraft is not
// served here): the humanoid fields the mod sets and reads (arm poses, held items, item use).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState {
    public float partialTick;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public boolean isUsingItem;
    public InteractionHand useItemHand = InteractionHand.MAIN_HAND;
    public float ticksUsingItem;

    /** Ticks of item use for the arm holding the used hand's item, 0 for the other arm. */
    public float ticksUsingItem(HumanoidArm arm) {
        boolean mainHandArm = arm == mainArm;
        return isUsingItem && mainHandArm == (useItemHand == InteractionHand.MAIN_HAND) ? ticksUsingItem : 0.0F;
    }
}
