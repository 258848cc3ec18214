// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel (Minecraft is not served here): the two arm
// parts and the arm poses; applyTransform is what NeoForge runs for a pose with a transformer.
package net.minecraft.client.model;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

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

    public enum ArmPose {
        EMPTY(false),
        /**
         * The constant the mod's META-INF/enumextensions.json adds (FML would add it at load time). Its constructor
         * arguments (twoHanded, affectsOffhandPose, transformer) are read from the EnumProxy field that the json
         * entry names.
         */
        FARKLE_CUP_SHAKE(true);

        private final boolean extension;
        private IArmPoseTransformer transformer;

        ArmPose(boolean extension) {
            this.extension = extension;
        }

        public void applyTransform(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
            if (extension && transformer == null) {
                transformer = (IArmPoseTransformer) extensionProxy(name()).getParameter(2);
            }
            if (transformer != null) {
                transformer.applyTransform(model, state, arm);
            }
        }

        private static EnumProxy<?> extensionProxy(String name) {
            try (Reader reader = new InputStreamReader(ArmPose.class.getClassLoader()
                    .getResourceAsStream("META-INF/enumextensions.json"), StandardCharsets.UTF_8)) {
                for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (entry.get("name").getAsString().equals(name)) {
                        JsonObject params = entry.getAsJsonObject("parameters");
                        Class<?> owner = Class.forName(params.get("class").getAsString().replace('/', '.'));
                        return (EnumProxy<?>) owner.getField(params.get("field").getAsString()).get(null);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the enum extension " + name, e);
            }
            throw new IllegalStateException("enumextensions.json does not declare " + name);
        }
    }
}
