/*
 * Client-to-server report of charge input at a desk. begin marks press versus release, and millis
 * is the time the client reports. The codec writes the position, the boolean, then millis as a
 * VarInt, and decode must read them in that order. On the server, handle runs on the main thread.
 * It requires a server player, a loaded position holding a FarkleDeskBlockEntity, and a passed
 * distance check, then forwards the values unchanged to FarkleTables.chargeInput.
 */
package jalrorex.farkle.network;

import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.game.FarkleTables;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端→服务端 蓄力输入上报：{@code begin} 区分开始与松手，{@code millis} 为上报的毫秒数，
 * 交由 {@link FarkleTables#chargeInput} 处理。
 */
public record FarkleChargeInputPayload(BlockPos pos, boolean begin, int millis) implements CustomPacketPayload {

    public static final Type<FarkleChargeInputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "charge_input"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleChargeInputPayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarkleChargeInputPayload::write, FarkleChargeInputPayload::decode);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(begin);
        // millis is sent as given and is not clamped anywhere in this class.
        buf.writeVarInt(millis);
    }

    private static FarkleChargeInputPayload decode(RegistryFriendlyByteBuf buf) {
        return new FarkleChargeInputPayload(buf.readBlockPos(), buf.readBoolean(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleChargeInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The loaded check comes before the block entity lookup, so an unloaded position is
            // rejected without being queried.
            if (!player.level().isLoaded(payload.pos())) return;
            if (!(player.level().getBlockEntity(payload.pos()) instanceof FarkleDeskBlockEntity)) return;
            // 远距校验：玩家须仍在桌旁范围内
            if (FarkleTables.tooFar(player, payload.pos())) return;
            FarkleTables.chargeInput(player, payload.pos(), payload.begin(), payload.millis());
        });
    }
}
