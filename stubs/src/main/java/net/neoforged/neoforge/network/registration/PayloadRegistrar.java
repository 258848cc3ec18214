// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar (NeoForge is not served here):
// records each payload type with its codec, handler and direction in the NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Registering a type twice silently replaces its earlier entry in this stub, whereas
        // NeoForge rejects a duplicate payload registration.
        NetworkRegistry.register(new NetworkRegistry.Entry<>(type, codec, handler, NetworkRegistry.Direction.TO_SERVER,
                version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(new NetworkRegistry.Entry<>(type, codec, handler, NetworkRegistry.Direction.TO_CLIENT,
                version));
        return this;
    }
}
