/*
 * Runs with no IrisApi class on the classpath and checks that the IrisCompat bridge reports
 * absent, with no shader pack and no shadow pass. It then reads farkle.mixins.json with Gson and
 * checks three things: the config is not required, injectors require zero by default, and the
 * client list holds exactly the two iris mixins. Finally each listed mixin class must load by
 * name.
 */
package jalrorex.farkle.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** Job 24: without Iris the bridge reports absent and the two Iris mixins stay optional and unapplied. */
class IrisCompatTest {
    @Test
    void withoutIrisCompatReportsAbsentAndMixinsStayOptional() throws Exception {
        assertFalse(IrisCompat.present());
        assertFalse(IrisCompat.isShaderPackInUse());
        assertFalse(IrisCompat.isRenderingShadowPass());
        // This confirms the environment really lacks the API class, so the false answers above
        // come from its absence.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("net.irisshaders.iris.api.v0.IrisApi"));

        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(
                "farkle.mixins.json"), StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            // A non-required config with defaultRequire 0 lets the mixins go unapplied without
            // stopping the load.
            assertFalse(config.get("required").getAsBoolean());
            assertEquals(0, config.getAsJsonObject("injectors").get("defaultRequire").getAsInt());
            List<String> client = new ArrayList<>();
            config.getAsJsonArray("client").forEach(e -> client.add(e.getAsString()));
            assertEquals(List.of("iris.MixinCameraUniforms", "iris.MixinShadowRenderer"), client);
            for (String mixin : client) {
                // Class.forName throws if a listed mixin is not in the configured package, failing
                // the test.
                Class.forName(config.get("package").getAsString() + "." + mixin);
            }
        }
    }
}
