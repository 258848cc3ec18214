/*
 * Builds the NeoForge config spec SPEC from BUILDER, which defines no entries, so SPEC holds no
 * values.
 */
package jalrorex.farkle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** 模组的通用配置。目前没有配置项。 */
public final class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec SPEC = BUILDER.build();

    private Config() {}
}
