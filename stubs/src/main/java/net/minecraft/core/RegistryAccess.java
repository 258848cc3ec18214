// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (Minecraft is not served here): the registries a
// level/player sees; here always the stand-in's built-in ones (BUILT_IN).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
