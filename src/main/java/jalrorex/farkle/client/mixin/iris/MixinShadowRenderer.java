/*
 * Wraps Iris's renderShadows with two SeatCloseUp calls, restoreForShadow before the pass and
 * resumeAfterShadow after it, so the shadow pass runs without the close-up.
 */
package jalrorex.farkle.client.mixin.iris;

import jalrorex.farkle.client.SeatCloseUp;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suspends the seat close-up for the duration of Iris's shadow pass and resumes it afterwards.
 */
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class MixinShadowRenderer {
    @Inject(method = "renderShadows", at = @At("HEAD"), remap = false, require = 0)
    private void farkle$beforeShadow(CallbackInfo ci) {
        SeatCloseUp.restoreForShadow();
    }

    /**
     * RETURN fires only on normal returns, so if renderShadows throws, resumeAfterShadow is not
     * called.
     */
    @Inject(method = "renderShadows", at = @At("RETURN"), remap = false, require = 0)
    private void farkle$afterShadow(CallbackInfo ci) { SeatCloseUp.resumeAfterShadow(); }
}
