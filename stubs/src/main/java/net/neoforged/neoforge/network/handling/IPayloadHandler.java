// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadHandler (NeoForge is not served here): the
// handler a mod registers for a payload type.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
