/*
 * Forwards a desk block position and a Seat to a client-side consumer. write and decode fix the
 * wire order: the position first, then the seat as one byte. handle passes the payload on the main
 * thread to the static consumer installed through setClientHandler. That consumer is a no-op until
 * set, and a null argument restores the no-op.
 */
package jalrorex.farkle.network;

import java.util.function.Consumer;

import jalrorex.farkle.game.Seat;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FarklePickOpenPayload(BlockPos pos, Seat seat) implements CustomPacketPayload {
    public static final Type<FarklePickOpenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "pick_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarklePickOpenPayload> STREAM_CODEC = CustomPacketPayload.codec(FarklePickOpenPayload::write, FarklePickOpenPayload::decode);

    /**
     * Shared by every instance; the no-op default keeps handle free of null checks.
     */
    private static Consumer<FarklePickOpenPayload> clientHandler = ignored -> { };

    public static void setClientHandler(Consumer<FarklePickOpenPayload> handler) {
        clientHandler = handler == null ? ignored -> { } : handler;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        // The seat travels as its ordinal in a single byte, so both sides must agree on the order
        // of Seat's constants.
        buf.writeByte(this.seat.ordinal());
    }

    private static FarklePickOpenPayload decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // readUnsignedByte yields 0 to 255, so the lower bound always holds and only the upper
        // bound can fail.
        int id = buf.readUnsignedByte();
        // Any id at or beyond Seat.values().length decodes as NORTH instead of throwing, so a
        // malformed byte still produces a usable payload.
        Seat seat = id >= 0 && id < Seat.values().length ? Seat.values()[id] : Seat.NORTH;
        return new FarklePickOpenPayload(pos, seat);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarklePickOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // As with the other client-bound payloads, nothing happens unless the receiving level
            // is client-side.
            if (!context.player().level().isClientSide()) {
                return;
            }
            clientHandler.accept(payload);
        });
    }
}
