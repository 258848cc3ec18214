/*
 * Carries a desk position and a list of item identifiers from client to server. Encoding writes
 * the position, a var-int count, then each identifier as a string of at most 256 characters. On
 * the server, handle returns without replying unless the sender is a server player at a loaded
 * desk, within range, and sending exactly DiceLayout.DICE_COUNT entries. Only when every
 * identifier names a registered dice item does the list reach FarkleTables.confirmPick.
 */
package jalrorex.farkle.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import jalrorex.farkle.DeskNotice;
import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.game.DiceLayout;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.item.ModItemTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: 拾取界面选出的 6 颗骰子。服务端逐个做 isDice 合法性检查后
 * 交给 FarkleTables.confirmPick。
 */
public record FarklePickConfirmPayload(BlockPos pos, List<Identifier> dice) implements CustomPacketPayload {
    public static final Type<FarklePickConfirmPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("farkle", "pick_confirm"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarklePickConfirmPayload> STREAM_CODEC = CustomPacketPayload.codec(FarklePickConfirmPayload::write, FarklePickConfirmPayload::decode);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeVarInt(this.dice.size());
        for (Identifier id : this.dice) {
            // The 256 limit must match readUtf(256) in decode, or the two sides disagree about
            // valid strings.
            buf.writeUtf(id.toString(), 256);
        }
    }

    private static FarklePickConfirmPayload decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int count = buf.readVarInt();
        // Capping the initial capacity at the readable bytes keeps a large declared count from
        // pre-sizing the list; the loop still reads count entries.
        List<Identifier> dice = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
        for (int i = 0; i < count; i++) {
            dice.add(Identifier.parse(buf.readUtf(256)));
        }
        // List.copyOf hands the record an unmodifiable list.
        return new FarklePickConfirmPayload(pos, List.copyOf(dice));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarklePickConfirmPayload payload, IPayloadContext context) {
        // Deferring to the main server thread keeps level and block entity access off the network
        // thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.level().isLoaded(payload.pos()) || !(player.level().getBlockEntity(payload.pos()) instanceof FarkleDeskBlockEntity)) {
                return;
            }
            if (FarkleTables.tooFar(player, payload.pos())) {
                DeskNotice.send(player, "farkle.msg.too_far");
                return;
            }
            // A wrong count, such as five identifiers, is dropped without a notice, before any
            // registry lookup.
            if (payload.dice().size() != DiceLayout.DICE_COUNT) {
                return;
            }
            List<Item> items = new ArrayList<>(DiceLayout.DICE_COUNT);
            // The first unknown or non-dice identifier sends bad_dice and returns, so confirmPick
            // never receives a partial list.
            for (Identifier id : payload.dice()) {
                Optional<Holder.Reference<Item>> holder = BuiltInRegistries.ITEM.get(id);
                if (holder.isEmpty()) {
                    DeskNotice.send(player, "farkle.msg.bad_dice");
                    return;
                }
                Item item = holder.get().value();
                if (!ModItemTags.isDice(item)) {
                    DeskNotice.send(player, "farkle.msg.bad_dice");
                    return;
                }
                items.add(item);
            }
            FarkleTables.confirmPick(player, payload.pos(), items);
        });
    }
}
