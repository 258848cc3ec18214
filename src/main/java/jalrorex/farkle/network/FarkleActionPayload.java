/*
 * Carries one player table action from client to server and carries it out there. write and decode
 * must keep the same order: block position, one byte holding the Kind ordinal, then arg as a
 * VarInt. handle runs its work on the main thread through enqueueWork. It drops the packet unless
 * the sender is a server player at a loaded FarkleDeskBlockEntity. LEAVE goes straight to
 * FarkleTables.leave, and every other Kind becomes a GameDriver.Action that is passed, after the
 * distance check, to FarkleTables.act with arg unchanged.
 */
package jalrorex.farkle.network;

import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.GameDriver;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 桌面动作包：客户端发往服务端，由服务端处理。 */
public record FarkleActionPayload(BlockPos pos, Kind kind, int arg) implements CustomPacketPayload {

    public static final Type<FarkleActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "action"));

    /**
     * The ordinal is the wire value (MOVE 0 through LEAVE 4), so reordering or inserting constants
     * changes what already-encoded bytes mean.
     */
    public enum Kind {MOVE, TOGGLE, ROLL, BANK, LEAVE}

    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarkleActionPayload::write, FarkleActionPayload::decode);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeByte(kind.ordinal());
        buf.writeVarInt(arg);
    }

    private static FarkleActionPayload decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // The byte is read unsigned, so k lies in 0..255 and only the upper bound can fail; for
        // example, 7 is past the five kinds.
        int k = buf.readUnsignedByte();
        // 未知的动作编号按离开处理
        Kind kind = k >= 0 && k < Kind.values().length ? Kind.values()[k] : Kind.LEAVE;
        return new FarkleActionPayload(pos, kind, buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Checking isLoaded first means getBlockEntity is only asked about loaded positions.
            if (!player.level().isLoaded(payload.pos())) return;
            if (!(player.level().getBlockEntity(payload.pos()) instanceof FarkleDeskBlockEntity)) return;
            if (payload.kind() == Kind.LEAVE) {
                // 离开不做距离校验
                FarkleTables.leave(player.level(), payload.pos(), player.getUUID());
                return;
            }
            // 其余动作要求玩家仍在桌旁范围内
            if (FarkleTables.tooFar(player, payload.pos())) return;
            // A switch expression must cover every Kind, so LEAVE yields null here, and the check
            // below keeps act from receiving it.
            GameDriver.Action action = switch (payload.kind()) {
                case MOVE -> GameDriver.Action.MOVE;
                case TOGGLE -> GameDriver.Action.TOGGLE;
                case ROLL -> GameDriver.Action.ROLL;
                case BANK -> GameDriver.Action.BANK;
                case LEAVE -> null;
            };
            if (action == null) return;
            FarkleTables.act(player, payload.pos(), action, payload.arg());
        });
    }
}
