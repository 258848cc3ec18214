/*
 * Carries a player's request to change a desk's settings to the server. write and decode fix the
 * field order: position, player count as one byte, target and opening as var-ints, the bot-fill
 * flag, then the HandScores block. The record holds the values exactly as the client sent them.
 * handle checks the sender and the position, clamps every number, and passes the result to
 * FarkleTables.applySetup. A non-null string returned from applySetup is treated as a refusal and
 * sent back to the player through DeskNotice.
 */
package jalrorex.farkle.network;

import jalrorex.farkle.DeskNotice;
import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: 桌子设置 —— 人数、目标分数、开局分数、机器人补位，以及每个组合的分数。
 * 服务端把所有数值钳到合法范围再交给 FarkleTables.applySetup。
 */
public record FarkleSetupPayload(
        BlockPos pos,
        int players,
        int target,
        int opening,
        boolean botFill,
        HandScores hands
) implements CustomPacketPayload {
    public static final Type<FarkleSetupPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "setup"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleSetupPayload> STREAM_CODEC = CustomPacketPayload.codec(FarkleSetupPayload::write, FarkleSetupPayload::decode);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        // writeByte keeps only the low 8 bits and decode reads them unsigned, so values outside 0
        // to 255 do not round-trip; for example, 300 arrives as 44. The server clamps afterwards
        // either way.
        buf.writeByte(this.players);
        buf.writeVarInt(this.target);
        buf.writeVarInt(this.opening);
        buf.writeBoolean(this.botFill);
        this.hands.write(buf);
    }

    private static FarkleSetupPayload decode(RegistryFriendlyByteBuf buf) {
        // The reads must follow the same order as write, because the buffer is consumed
        // sequentially.
        return new FarkleSetupPayload(buf.readBlockPos(), buf.readUnsignedByte(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), HandScores.read(buf));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleSetupPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Drops the packet unless it came from a server-side player, so the handler body only
            // ever runs on the server.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // isLoaded is tested first so getBlockEntity is never asked about an unloaded
            // position, and the block there must be a FarkleDeskBlockEntity.
            if (!player.level().isLoaded(payload.pos()) || !(player.level().getBlockEntity(payload.pos()) instanceof FarkleDeskBlockEntity)) {
                return;
            }
            // Requests that FarkleTables.tooFar rejects are dropped without telling the player.
            if (FarkleTables.tooFar(player, payload.pos())) {
                return;
            }
            int players = FarkleDeskBlockEntity.clampPlayers(payload.players());
            int target = FarkleDeskBlockEntity.clampTarget(payload.target());
            int opening = FarkleDeskBlockEntity.clampOpening(payload.opening());
            // The hand scores are bounded by HandScores.clamped rather than field by field here.
            HandScores hands = payload.hands().clamped();
            String refused = FarkleTables.applySetup(player.level(), payload.pos(), players, target, opening, payload.botFill(), hands);
            // null means the setup was accepted; any other value is the message shown to the
            // sender.
            if (refused != null) {
                DeskNotice.send(player, refused);
            }
        });
    }
}
