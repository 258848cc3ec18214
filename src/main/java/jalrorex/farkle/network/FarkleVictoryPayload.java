/*
 * Announces a win to a client-side consumer. The payload holds the desk position, the winner's
 * UUID and name, the seat, the final score, the elapsed ticks and two pour counts. write and
 * decode must list these fields in the same order. handle forwards the decoded payload on the main
 * thread to the static consumer set through setClientHandler, which does nothing until one is
 * installed.
 */
package jalrorex.farkle.network;

import java.util.UUID;
import java.util.function.Consumer;

import jalrorex.farkle.game.Seat;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FarkleVictoryPayload(
        BlockPos pos,
        UUID winner,
        String winnerName,
        Seat seat,
        int finalScore,
        int elapsedTicks,
        int seatPours,
        int totalPours
) implements CustomPacketPayload {
    public static final Type<FarkleVictoryPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "victory"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleVictoryPayload> STREAM_CODEC = CustomPacketPayload.codec(FarkleVictoryPayload::write, FarkleVictoryPayload::decode);

    private static Consumer<FarkleVictoryPayload> clientHandler = ignored -> { };

    public static void setClientHandler(Consumer<FarkleVictoryPayload> handler) {
        // Passing null reverts to the no-op, so handle never sees a null consumer.
        clientHandler = handler == null ? ignored -> { } : handler;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeUUID(this.winner);
        // The name is limited to 64 characters: writeUtf throws on a longer string and readUtf(64)
        // rejects one, so senders must keep names within that bound.
        buf.writeUtf(this.winnerName, 64);
        // writeEnum sends the ordinal as a var-int, and readEnum maps it back with no fallback, so
        // both sides need the same Seat constant order.
        buf.writeEnum(this.seat);
        // finalScore is sent unchanged; a negative var-int still round-trips but takes five bytes.
        buf.writeVarInt(this.finalScore);
        // Negative counts are sent as 0, so an elapsedTicks of -5 is decoded as 0. The sender's
        // own record keeps the raw value.
        buf.writeVarInt(Math.max(0, this.elapsedTicks));
        buf.writeVarInt(Math.max(0, this.seatPours));
        buf.writeVarInt(Math.max(0, this.totalPours));
    }

    private static FarkleVictoryPayload decode(RegistryFriendlyByteBuf buf) {
        return new FarkleVictoryPayload(
                buf.readBlockPos(),
                buf.readUUID(),
                buf.readUtf(64),
                buf.readEnum(Seat.class),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleVictoryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The consumer runs only when the receiving level is client-side.
            if (!context.player().level().isClientSide()) {
                return;
            }
            clientHandler.accept(payload);
        });
    }
}
