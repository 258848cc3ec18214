/*
 * Server-to-client packet that ends a charge at a desk, carrying either a ChargeBar.Grade or a
 * cancel marker. The grade travels as one signed byte. of and cancel build it, writing -1 when
 * there is no grade, and grade() turns it back. Any byte outside the Grade range reads as null,
 * not only -1. On the client, handle runs on the main thread and passes the packet to the consumer
 * that setClientHandler last installed; until one is set, a no-op drops it.
 */
package jalrorex.farkle.network;

import java.util.function.Consumer;

import jalrorex.farkle.game.ChargeBar;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 蓄力结束包。携带 {@code gradeOrdinal}（见 {@link #grade()}）；{@code gradeOrdinal==-1} 表示没有 grade（取消）。
 * 客户端收到后交给注册的 handler。
 */
public record FarkleChargeClosePayload(BlockPos pos, byte gradeOrdinal) implements CustomPacketPayload {

    public static final Type<FarkleChargeClosePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "charge_close"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleChargeClosePayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarkleChargeClosePayload::write, FarkleChargeClosePayload::decode);

    /**
     * Static, so one handler serves every packet of this type until setClientHandler replaces it.
     */
    private static Consumer<FarkleChargeClosePayload> clientHandler = payload -> {};

    public static void setClientHandler(Consumer<FarkleChargeClosePayload> handler) {
        // Null resets the hook to a no-op, so handle can call accept without a null check.
        clientHandler = handler == null ? payload -> {} : handler;
    }

    /** 构造一则结束包；grade 为 null 时写入 -1。 */
    public static FarkleChargeClosePayload of(BlockPos pos, ChargeBar.Grade grade) {
        byte ord = grade == null ? (byte) -1 : (byte) grade.ordinal();
        // immutable() stops the record from sharing a mutable position that the caller may change
        // later.
        return new FarkleChargeClosePayload(pos.immutable(), ord);
    }

    /** 取消：{@code gradeOrdinal==-1}。 */
    public static FarkleChargeClosePayload cancel(BlockPos pos) {
        return new FarkleChargeClosePayload(pos.immutable(), (byte) -1);
    }

    /** 解码回 Grade；越界（含 -1）→ null。 */
    public ChargeBar.Grade grade() {
        ChargeBar.Grade[] values = ChargeBar.Grade.values();
        // Example: ordinal 2 sent gives values[2] back, while -1 or any value at or above
        // values.length gives null, the same as cancel.
        return gradeOrdinal >= 0 && gradeOrdinal < values.length ? values[gradeOrdinal] : null;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The value is written and read as a signed byte, so -1 survives the round trip unchanged.
        buf.writeByte(gradeOrdinal);
    }

    private static FarkleChargeClosePayload decode(RegistryFriendlyByteBuf buf) {
        return new FarkleChargeClosePayload(buf.readBlockPos(), buf.readByte());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleChargeClosePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The packet is ignored unless the receiving level is client-side.
            if (!context.player().level().isClientSide()) return;
            clientHandler.accept(payload);
        });
    }
}
