// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (Minecraft is not served here): the byte
// buffer payloads are written to; the registries it is made with are not kept, as no codec of the mod reads them.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
    }
}
