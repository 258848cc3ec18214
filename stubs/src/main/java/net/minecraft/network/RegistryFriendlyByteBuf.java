// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (Minecraft is not served here): the byte
// buffer payloads are written to, with the registries of the side that made it.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
