// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (NeoForge is not served here): a config spec
// built by its Builder; the mod defines no values, so it holds none.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    private ModConfigSpec() {
    }

    public static class Builder {
        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }
}
