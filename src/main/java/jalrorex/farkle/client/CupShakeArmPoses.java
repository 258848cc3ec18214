/*
 * Adds an extra HumanoidModel arm pose through a NeoForge enum proxy. Its transformer sets the
 * arm's rotations each frame from how long the item has been used, so the arm wobbles in time with
 * the shake.
 */
package jalrorex.farkle.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

public final class CupShakeArmPoses {
    public static final EnumProxy<HumanoidModel.ArmPose> SHAKE = new EnumProxy<>(
            HumanoidModel.ArmPose.class,
            false,
            false,
            (IArmPoseTransformer) CupShakeArmPoses::apply);

    private CupShakeArmPoses() {
    }

    private static void apply(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        // This value drives the sine waves, so the wobble moves forward as item use goes on.
        float t = state.ticksUsingItem(arm);
        ModelPart part = model.getArm(arm);
        // The sign flips yRot and zRot for the left arm, so both arms mirror each other, while
        // xRot stays the same.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        part.xRot = -1.05f + Mth.sin(t * 0.65f) * 0.12f;
        part.yRot = side * 0.22f;
        part.zRot = side * (0.08f + Mth.sin(t * 0.9f) * 0.28f);
    }
}
