// Stand-in for Sponge's org.spongepowered.asm.mixin.injection.callback.CallbackInfo (Sponge mixin is not served
// here): the handle an injector gets; keeps whether it was cancelled.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
