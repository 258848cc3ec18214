// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (Minecraft is not served here): registry id + value id.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/**
 * Unlike the game, these keys are not interned, so equal keys may be distinct objects.
 */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier(), id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
