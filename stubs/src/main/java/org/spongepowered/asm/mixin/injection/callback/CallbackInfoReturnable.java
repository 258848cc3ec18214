// Stand-in for Sponge's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable (Sponge mixin is not
// served here): setting a return value cancels the target, as in mixin.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        cancel();
    }
}
