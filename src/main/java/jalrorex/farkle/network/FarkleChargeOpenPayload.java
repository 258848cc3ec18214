/*
 * Server-to-client packet that opens a charge bar at a desk. It carries the ChargeBar.Layout
 * values island and perfectAt plus the roller's UUID. of copies only those two floats out of the
 * Layout, so the Layout object itself never reaches the client. On the client, handle runs on the
 * main thread and passes the packet to the consumer set through setClientHandler; the default
 * no-op drops it.
 */
package jalrorex.farkle.network;

import java.util.UUID;
import java.util.function.Consumer;

import jalrorex.farkle.game.ChargeBar;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 蓄力开始包：携带本次 {@link ChargeBar.Layout} 的参数（island、perfectAt）与投骰者 UUID，
 * 客户端收到后交给注册的 handler。
 */
public record FarkleChargeOpenPayload(BlockPos pos, float island, float perfectAt, UUID roller) implements CustomPacketPayload {

    public static final Type<FarkleChargeOpenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "charge_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleChargeOpenPayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarkleChargeOpenPayload::write, FarkleChargeOpenPayload::decode);

    /**
     * A static hook shared by every packet of this type, so replacing it affects all later
     * packets.
     */
    private static Consumer<FarkleChargeOpenPayload> clientHandler = payload -> {};

    public static void setClientHandler(Consumer<FarkleChargeOpenPayload> handler) {
        // Null restores the no-op, so accept never meets a null handler.
        clientHandler = handler == null ? payload -> {} : handler;
    }

    public static FarkleChargeOpenPayload of(BlockPos pos, ChargeBar.Layout layout, UUID roller) {
        return new FarkleChargeOpenPayload(pos.immutable(), layout.island(), layout.perfectAt(), roller);
    }

    /**
     * Field order here is the wire order, and decode reads pos, island, perfectAt, roller in the
     * same sequence. Changing one side alone would misread every later field.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeFloat(island);
        buf.writeFloat(perfectAt);
        buf.writeUUID(roller);
    }

    private static FarkleChargeOpenPayload decode(RegistryFriendlyByteBuf buf) {
        return new FarkleChargeOpenPayload(buf.readBlockPos(), buf.readFloat(), buf.readFloat(), buf.readUUID());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleChargeOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!context.player().level().isClientSide()) return;
            clientHandler.accept(payload);
        });
    }
}
