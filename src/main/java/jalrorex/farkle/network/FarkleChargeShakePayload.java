/*
 * Server-to-client signal to play the charge-bar shake at a desk; the block position is its only
 * data. On the client, handle runs on the main thread and passes the packet to the consumer
 * registered by setClientHandler. Until one is registered, the default no-op ignores it.
 */
package jalrorex.farkle.network;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 蓄力抖动动画包：客户端收到后交给注册的 handler。 */
public record FarkleChargeShakePayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<FarkleChargeShakePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "charge_shake"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleChargeShakePayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarkleChargeShakePayload::write, FarkleChargeShakePayload::decode);

    /**
     * A static hook, one for all shake packets.
     */
    private static Consumer<FarkleChargeShakePayload> clientHandler = payload -> {};

    public static void setClientHandler(Consumer<FarkleChargeShakePayload> handler) {
        // Null falls back to the no-op, so accept needs no null check.
        clientHandler = handler == null ? payload -> {} : handler;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
    }

    private static FarkleChargeShakePayload decode(RegistryFriendlyByteBuf buf) {
        return new FarkleChargeShakePayload(buf.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleChargeShakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Packets that arrive where the level is not client-side are ignored.
            if (!context.player().level().isClientSide()) return;
            clientHandler.accept(payload);
        });
    }
}
