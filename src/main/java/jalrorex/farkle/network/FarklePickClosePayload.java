/*
 * Forwards a single desk block position to a client-side consumer. write and decode define the
 * wire form, and STREAM_CODEC binds the two. handle passes the decoded payload on the main thread
 * to the consumer installed with setClientHandler. That static consumer is shared by every
 * instance and does nothing until one is set.
 */
package jalrorex.farkle.network;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FarklePickClosePayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<FarklePickClosePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "pick_close"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarklePickClosePayload> STREAM_CODEC = CustomPacketPayload.codec(FarklePickClosePayload::write, FarklePickClosePayload::decode);

    /**
     * Starts as a no-op so handle can call it without a null check, and payloads that arrive
     * before registration are simply ignored.
     */
    private static Consumer<FarklePickClosePayload> clientHandler = ignored -> { };

    public static void setClientHandler(Consumer<FarklePickClosePayload> handler) {
        // A null argument resets the handler to the no-op instead of storing null, which would
        // make handle throw.
        clientHandler = handler == null ? ignored -> { } : handler;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
    }

    private static FarklePickClosePayload decode(RegistryFriendlyByteBuf buf) {
        return new FarklePickClosePayload(buf.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarklePickClosePayload payload, IPayloadContext context) {
        // enqueueWork moves the body off the network thread onto the main game thread.
        context.enqueueWork(() -> {
            // Skips the work unless the receiving level is client-side, so the consumer only ever
            // runs on a client.
            if (!context.player().level().isClientSide()) {
                return;
            }
            clientHandler.accept(payload);
        });
    }
}
