package jalrorex.farkle.client.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Reflective bridge to Iris's API. The handles are bound once against
 * {@code IrisApi.getInstance()}; with Iris absent or the API changed shape, every query
 * degrades to {@code false}.
 */
public final class IrisCompat {

    private static final MethodHandle SHADER_PACK;
    private static final MethodHandle SHADOW_PASS;
    private static final boolean PRESENT;

    static {
        MethodHandle shaderPack = null;
        MethodHandle shadowPass = null;
        boolean present = false;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = MethodHandles.publicLookup()
                    .findStatic(apiClass, "getInstance", MethodType.methodType(apiClass))
                    .invoke();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            shaderPack = lookup.bind(api, "isShaderPackInUse", MethodType.methodType(boolean.class));
            shadowPass = lookup.bind(api, "isRenderingShadowPass", MethodType.methodType(boolean.class));
            present = true;
        } catch (Throwable ignored) {
            // Iris absent or incompatible: all queries report false.
        }
        SHADER_PACK = shaderPack;
        SHADOW_PASS = shadowPass;
        PRESENT = present;
    }

    private IrisCompat() {
    }

    public static boolean present() {
        return PRESENT;
    }

    /** Whether a shader pack is in use right now. */
    public static boolean isShaderPackInUse() {
        if (SHADER_PACK == null) return false;
        try {
            return (boolean) SHADER_PACK.invokeExact();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isRenderingShadowPass() {
        if (SHADOW_PASS == null) return false;
        try {
            return (boolean) SHADOW_PASS.invokeExact();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
