/*
 * Server-to-client notice made of a language key and a list of string arguments. On the wire it is
 * the key (up to 256 characters), a VarInt count, then each argument capped at 64 characters. On
 * the client, handle runs on the main thread and gives the decoded packet to the consumer from
 * setClientHandler; until one is set, a no-op drops it.
 */
package jalrorex.farkle.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端发往客户端的通知：携带语言 key 与字符串参数，客户端收到后交给注册的 handler。
 */
public record FarkleNoticePayload(String key, List<String> args) implements CustomPacketPayload {

    public static final Type<FarkleNoticePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "notice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FarkleNoticePayload> STREAM_CODEC =
            CustomPacketPayload.codec(FarkleNoticePayload::write, FarkleNoticePayload::decode);

    /** 客户端处理钩。 */
    private static Consumer<FarkleNoticePayload> clientHandler = payload -> {};

    public static void setClientHandler(Consumer<FarkleNoticePayload> handler) {
        // Null resets the hook to the no-op, so handle never calls accept on null.
        clientHandler = handler == null ? payload -> {} : handler;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(key, 256);
        buf.writeVarInt(args.size());
        // Null entries are sent as empty strings; for example, args ["500", null] arrive as
        // ["500", ""].
        for (String arg : args) buf.writeUtf(arg == null ? "" : arg, 64);
    }

    private static FarkleNoticePayload decode(RegistryFriendlyByteBuf buf) {
        String key = buf.readUtf(256);
        int n = buf.readVarInt();
        List<String> args = new ArrayList<>(n);
        for (int i = 0; i < n; i++) args.add(buf.readUtf(64));
        // List.copyOf returns an unmodifiable list, so client handlers cannot change the decoded
        // arguments.
        return new FarkleNoticePayload(key, List.copyOf(args));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarkleNoticePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!context.player().level().isClientSide()) return;
            clientHandler.accept(payload);
        });
    }
}
