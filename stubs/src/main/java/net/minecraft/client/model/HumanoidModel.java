// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel (Minecraft is not served here): the two arm
// parts and the arm poses; applyTransform is what NeoForge runs for a pose with a transformer, setupAnim what the
// avatar renderer runs on a render state.
package net.minecraft.client.model;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends HumanoidRenderState> {
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();

    public ModelPart getArm(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArm : rightArm;
    }

    /** What the avatar renderer does with a posed state: each arm's pose moves that arm. */
    public void setupAnim(T state) {
        state.rightArmPose.applyTransform(this, state, HumanoidArm.RIGHT);
        state.leftArmPose.applyTransform(this, state, HumanoidArm.LEFT);
    }

    public enum ArmPose {
        EMPTY(false, false),
        /**
         * The constant the mod's META-INF/enumextensions.json adds (FML would add it at load time): built by the
         * constructor the entry's descriptor names, from the arguments of the EnumProxy field the entry names.
         */
        FARKLE_CUP_SHAKE(extension("FARKLE_CUP_SHAKE"));

        private final boolean twoHanded;
        private final boolean affectsOffhandPose;
        private final IArmPoseTransformer transformer;

        ArmPose(boolean twoHanded, boolean affectsOffhandPose) {
            this(twoHanded, affectsOffhandPose, null);
        }

        ArmPose(boolean twoHanded, boolean affectsOffhandPose, IArmPoseTransformer transformer) {
            this.twoHanded = twoHanded;
            this.affectsOffhandPose = affectsOffhandPose;
            this.transformer = transformer;
        }

        /** An extension constant: the arguments extension() checked against the descriptor's constructor. */
        ArmPose(Object[] args) {
            this((Boolean) args[0], (Boolean) args[1], args.length > 2 ? (IArmPoseTransformer) args[2] : null);
        }

        public void applyTransform(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
            if (transformer != null) {
                transformer.applyTransform(model, state, arm);
            }
        }

        /** The proxy's arguments for the json entry `name`, checked against the constructor its descriptor names. */
        private static Object[] extension(String name) {
            try (Reader reader = new InputStreamReader(ArmPose.class.getClassLoader()
                    .getResourceAsStream("META-INF/enumextensions.json"), StandardCharsets.UTF_8)) {
                for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (!entry.get("name").getAsString().equals(name) || !entry.get("enum").getAsString()
                            .equals(ArmPose.class.getName().replace('.', '/'))) {
                        continue;
                    }
                    List<Class<?>> types = MethodType.fromMethodDescriptorString(
                            entry.get("constructor").getAsString(), ArmPose.class.getClassLoader()).parameterList();
                    JsonObject params = entry.getAsJsonObject("parameters");
                    Class<?> owner = Class.forName(params.get("class").getAsString().replace('/', '.'));
                    EnumProxy<?> proxy = (EnumProxy<?>) owner.getField(params.get("field").getAsString()).get(null);
                    boolean declared = false;
                    for (Constructor<?> c : ArmPose.class.getDeclaredConstructors()) {
                        List<Class<?>> own = List.of(c.getParameterTypes());
                        declared |= own.subList(2, own.size()).equals(types);   // after the enum's name and ordinal
                    }
                    if (!declared) {
                        throw new IllegalStateException(name + ": ArmPose has no constructor " + types);
                    }
                    Object[] args = new Object[types.size()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = proxy.getParameter(i);
                        if (!MethodType.methodType(types.get(i)).wrap().returnType().isInstance(args[i])) {
                            throw new IllegalStateException(name + ": argument " + i + " is no " + types.get(i));
                        }
                    }
                    return args;
                }
            } catch (ReflectiveOperationException | java.io.IOException e) {
                throw new IllegalStateException("cannot read the enum extension " + name, e);
            }
            throw new IllegalStateException("enumextensions.json does not declare " + name);
        }
    }
}
