// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (NeoForge is not served here):
// the registered payload types, and the transport: a payload is encoded with its registered codec into bytes,
// decoded on the receiving side and handed to its registered handler with that side's player.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public enum Direction { TO_SERVER, TO_CLIENT }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction,
            String version) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static void register(Entry<?> entry) {
        PAYLOADS.put(entry.type(), entry);
    }

    public static Collection<Entry<?>> entries() {
        return Collections.unmodifiableCollection(PAYLOADS.values());
    }

    /** Encodes the payload with the codec registered for its type and direction, and decodes it again; like the
     *  game, a decoder that leaves bytes unread is an error. */
    public static <T extends CustomPacketPayload> T transfer(T payload, Direction direction, RegistryAccess registries) {
        Entry<T> entry = entry(payload, direction);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(registries);
        entry.codec().encode(buf, payload);
        T decoded = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException(buf.readableBytes() + " bytes left unread decoding " + payload.type());
        }
        return decoded;
    }

    /** Runs the handler registered for the (already decoded) payload with the receiving side's player. */
    public static <T extends CustomPacketPayload> void handle(T payload, Direction direction, Player receiver) {
        entry(payload, direction).handler().handle(payload, new Context(receiver));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Entry<T> entry(T payload, Direction direction) {
        Entry<?> entry = PAYLOADS.get(payload.type());
        if (entry == null || entry.direction() != direction) {
            throw new IllegalStateException("No " + direction + " payload registered for " + payload.type());
        }
        return (Entry<T>) entry;
    }
}
