/*
 * Client-to-server request to cancel the current dice pick at a desk; the packet holds only the
 * block position. On the server, handle runs on the main thread. It forwards the player and
 * position to FarkleTables.cancelPick once three checks pass: the sender is a server player, the
 * position is loaded, and it holds a FarkleDeskBlockEntity. Unlike the action and charge input
 * packets, this handler makes no distance check.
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

/** 客户端→服务端：取消当前取骰，交由 {@link FarkleTables#cancelPick} 处理。 */
public record FarklePickCancelPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<FarklePickCancelPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "pick_cancel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarklePickCancelPayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarklePickCancelPayload::write, FarklePickCancelPayload::decode);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
    }

    private static FarklePickCancelPayload decode(RegistryFriendlyByteBuf buf) {
        return new FarklePickCancelPayload(buf.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarklePickCancelPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The loaded check comes first, so the block entity lookup only touches loaded
            // positions.
            if (!player.level().isLoaded(payload.pos())) return;
            // Any other block entity at the position, or none at all, ends the request with no
            // reply.
            if (!(player.level().getBlockEntity(payload.pos()) instanceof FarkleDeskBlockEntity)) return;
            FarkleTables.cancelPick(player, payload.pos());
        });
    }
}
