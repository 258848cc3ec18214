package jalrorex.farkle.client;

import jalrorex.farkle.ModFarkle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;

/**
 * Applies the dice-cup shake to an avatar's {@link AvatarRenderState}: while
 * {@link PlayerCupShake#isActive} is on for the avatar, the main arm gets the
 * {@link CupShakeArmPoses#SHAKE} pose, holds the dice cup and counts as using the item.
 */
public final class PlayerCupShakeRenderer {

    private PlayerCupShakeRenderer() {
    }

    public static AvatarRenderStateModifier modifier() {
        return new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                apply(avatar, state);
            }
        };
    }

    private static <T extends Avatar & ClientAvatarEntity> void apply(T avatar, AvatarRenderState state) {
        if (!PlayerCupShake.isActive(avatar.getUUID()))
            return;
        float age = PlayerCupShake.age(avatar.getUUID(), state.partialTick);
        float fade = PlayerCupShake.fade(avatar.getUUID(), state.partialTick);
        if (fade <= 0.001f)
            return;

        // Override the main arm's pose with the shake pose.
        HumanoidModel.ArmPose shakePose = CupShakeArmPoses.SHAKE.getValue();
        HumanoidArm arm = avatar.getMainArm();

        // Put a freshly resolved dice cup in the avatar's main hand.
        ItemStack cup = new ItemStack(ModFarkle.DICE_CUP.get());
        var resolver = Minecraft.getInstance().getItemModelResolver();
        ItemDisplayContext ctx = (arm == HumanoidArm.RIGHT)
                ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        if (arm == HumanoidArm.RIGHT) {
            state.rightArmPose = shakePose;
            state.rightHandItemStack = cup;
            resolver.updateForLiving(state.rightHandItemState, cup, ctx, avatar);
        } else {
            state.leftArmPose = shakePose;
            state.leftHandItemStack = cup;
            resolver.updateForLiving(state.leftHandItemState, cup, ctx, avatar);
        }

        // Count as "using" the cup with the main hand.
        state.isUsingItem = true;
        state.useItemHand = InteractionHand.MAIN_HAND;
        // Elapsed shake time.
        state.ticksUsingItem = age;
    }
}
