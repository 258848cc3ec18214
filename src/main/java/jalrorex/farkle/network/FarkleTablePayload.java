/*
 * Sends one desk's state from server to client, keyed by block position. The present flag tells
 * the client either to take the attached NBT or to clear what it holds for that position. The
 * factories cleared and of keep the flag and the tag consistent. handle passes the position, flag,
 * tag and the client level's current game time to FarkleTables.applyClient on the main thread.
 */
package jalrorex.farkle.network;

import jalrorex.farkle.game.FarkleTables;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: present=true 时携带桌子的状态；present=false 表示清除该位置的桌子状态。
 */
public record FarkleTablePayload(BlockPos pos, boolean present, CompoundTag state) implements CustomPacketPayload {
    public static final Type<FarkleTablePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "table"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleTablePayload> STREAM_CODEC = CustomPacketPayload.codec(FarkleTablePayload::write, FarkleTablePayload::decode);

    public static FarkleTablePayload cleared(BlockPos pos) {
        // Uses an empty tag rather than null, so state is never null even when nothing is
        // attached.
        return new FarkleTablePayload(pos, false, new CompoundTag());
    }

    public static FarkleTablePayload of(BlockPos pos, CompoundTag state) {
        return new FarkleTablePayload(pos, true, state);
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeBoolean(this.present);
        // The tag is written only when present is true, so a cleared payload carries just the
        // position and the flag. decode must test the same flag to stay aligned with the buffer.
        if (this.present) {
            buf.writeNbt(this.state);
        }
    }

    private static FarkleTablePayload decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        boolean present = buf.readBoolean();
        // readNbt may return null; that case and the absent case both end up as an empty tag on
        // the next line.
        CompoundTag state = present ? buf.readNbt() : new CompoundTag();
        return new FarkleTablePayload(pos, present, state == null ? new CompoundTag() : state);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleTablePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Ignored unless the receiving level is client-side.
            if (!context.player().level().isClientSide()) {
                return;
            }
            // The client level's game time at the moment of handling is passed along with the
            // state.
            FarkleTables.applyClient(payload.pos(), payload.present(), payload.state(), context.player().level().getGameTime());
        });
    }
}
