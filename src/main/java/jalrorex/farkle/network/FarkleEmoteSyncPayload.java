/*
 * Server-to-client packet that delivers one emote: desk position, sender UUID, sender display name
 * and emote id. write and decode share the same order and length caps, 64 characters for the name
 * and 32 for the id. On the client, handle runs on the main thread. It drops ids that
 * FarkleEmote.byId does not know and gives the rest to the consumer set by setClientHandler, which
 * defaults to a no-op.
 */
package jalrorex.farkle.network;

import java.util.UUID;
import java.util.function.Consumer;

import jalrorex.farkle.emote.FarkleEmote;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 表情广播包：服务端发往客户端，表情 id 有效时交给客户端 handler。*/
public record FarkleEmoteSyncPayload(BlockPos pos, UUID sender, String senderName, String emoteId) implements CustomPacketPayload {

    public static final Type<FarkleEmoteSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "emote_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleEmoteSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarkleEmoteSyncPayload::write, FarkleEmoteSyncPayload::decode);

    private static Consumer<FarkleEmoteSyncPayload> clientHandler = payload -> {};

    public static void setClientHandler(Consumer<FarkleEmoteSyncPayload> handler) {
        clientHandler = handler == null ? payload -> {} : handler;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUUID(sender);
        // A name longer than 64 characters fails to encode, so senders must fit this cap.
        buf.writeUtf(senderName, 64);
        buf.writeUtf(emoteId, 32);
    }

    private static FarkleEmoteSyncPayload decode(RegistryFriendlyByteBuf buf) {
        return new FarkleEmoteSyncPayload(buf.readBlockPos(), buf.readUUID(), buf.readUtf(64), buf.readUtf(32));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleEmoteSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!context.player().level().isClientSide()) return;
            // The id is checked again on receipt, so the client handler only gets ids that its own
            // FarkleEmote lookup resolves.
            if (FarkleEmote.byId(payload.emoteId()).isEmpty()) return;
            clientHandler.accept(payload);
        });
    }
}
