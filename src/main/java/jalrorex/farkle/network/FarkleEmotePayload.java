/*
 * Client-to-server request to show an emote at a desk. The id travels as a string of at most 32
 * characters, a limit the buffer's writeUtf and readUtf enforce. On the server, handle runs on the
 * main thread and requires a server player and an id that FarkleEmote.byId recognises. It then
 * passes the player, the position as received, and the id to FarkleTables.broadcastEmote.
 */
package jalrorex.farkle.network;

import jalrorex.farkle.emote.FarkleEmote;
import jalrorex.farkle.game.FarkleTables;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 表情上行包：玩家选定表情发给服务端，由服务端广播。*/
public record FarkleEmotePayload(BlockPos pos, String emoteId) implements CustomPacketPayload {

    public static final Type<FarkleEmotePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "emote"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleEmotePayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarkleEmotePayload::write, FarkleEmotePayload::decode);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The 32 limit must match readUtf(32) in decode, and a longer id fails to encode.
        buf.writeUtf(emoteId, 32);
    }

    private static FarkleEmotePayload decode(RegistryFriendlyByteBuf buf) {
        return new FarkleEmotePayload(buf.readBlockPos(), buf.readUtf(32));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** 服务端接收：表情 id 有效时交由 FarkleTables 广播。 */
    public static void handle(FarkleEmotePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Unknown ids stop here, so broadcastEmote only receives ids that byId resolves.
            if (FarkleEmote.byId(payload.emoteId()).isEmpty()) return;
            FarkleTables.broadcastEmote(player, payload.pos(), payload.emoteId());
        });
    }
}
