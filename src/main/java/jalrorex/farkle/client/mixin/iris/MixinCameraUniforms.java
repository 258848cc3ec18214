/*
 * Makes Iris report the eye given by SeatCloseUp as the unshifted camera position whenever that
 * eye is non-null, and otherwise lets Iris compute it as usual.
 */
package jalrorex.farkle.client.mixin.iris;

import jalrorex.farkle.client.SeatCloseUp;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a seat close-up supplies a shader eye, Iris reports that eye as the unshifted camera position.
 */
@Mixin(targets = "net.irisshaders.iris.uniforms.CameraUniforms", remap = false)
public abstract class MixinCameraUniforms {
    /**
     * With require = 0, a missing target method does not stop loading and simply leaves Iris's
     * value unchanged.
     */
    @Inject(method = "getUnshiftedCameraPosition", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private static void farkle$closeupEye(CallbackInfoReturnable<Vector3d> cir) {
        Vec3 eye = SeatCloseUp.shaderEyeOrNull();
        if (eye != null) {
            // Setting the return value at HEAD cancels Iris's own body and returns this copy
            // instead.
            cir.setReturnValue(new Vector3d(eye.x, eye.y, eye.z));
        }
    }
}
