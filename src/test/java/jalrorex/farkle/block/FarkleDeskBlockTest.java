package jalrorex.farkle.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.network.FarkleSetupPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.TagValueInput;
import org.junit.jupiter.api.Test;

/** Job 2: the desk faces its placer, keeps its setup through save/load (old saves too) and sends it to clients. */
class FarkleDeskBlockTest {
    @Test
    void deskFacesThePlacerSavesLoadsAndSyncsItsSetup() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos pos = new BlockPos(9100, 64, 0);
        ServerPlayer owner = host.addPlayer("DeskBlockOwner", 9101.5, 64, -1);
        owner.setYRot(40.0F); // looks south-west, more south than west, at the desk: it faces him, north
        host.placeDesk(owner, pos);
        assertEquals(Direction.NORTH, host.overworld().getBlockState(pos).getValue(FarkleDeskBlock.FACING));

        host.send(owner, new FarkleSetupPayload(pos, 3, 5000, 300, false, HandScores.KINGDOM));
        FarkleDeskBlockEntity desk = (FarkleDeskBlockEntity) host.overworld().getBlockEntity(pos);
        // The saved tag holds only the block entity's own data, the same form loadCustomOnly reads
        // below.
        CompoundTag saved = desk.saveCustomOnly(host.overworld().registryAccess());
        FarkleDeskBlockEntity loaded = load(host, saved);
        // Players, target and opening all survive the round trip.
        assertEquals(List.of(3, 5000, 300), List.of(loaded.players(), loaded.targetScore(), loaded.openingScore()));
        assertEquals(HandScores.KINGDOM, loaded.hands());
        // The client got the same data as the update packet of the setup change.
        List<CompoundTag> sent = owner.connection.received.stream()
                .filter(ClientboundBlockEntityDataPacket.class::isInstance)
                .map(p -> ((ClientboundBlockEntityDataPacket) p).tag()).toList();
        // The last update packet sent after the setup change must equal the saved tag.
        assertEquals(saved, sent.getLast());

        // Old saves kept a boolean "Opening": false means no opening score, true the default one.
        CompoundTag legacy = new CompoundTag();
        // The legacy tag carries only players and the boolean Opening; nothing else is checked
        // from it.
        legacy.putInt("Players", 2);
        legacy.putBoolean("Opening", false);
        assertEquals(0, load(host, legacy).openingScore());
        legacy.putBoolean("Opening", true);
        // A true legacy flag maps to DEFAULT_OPENING, since no number was stored.
        assertEquals(FarkleDeskBlockEntity.DEFAULT_OPENING, load(host, legacy).openingScore());
        assertEquals(2, load(host, legacy).players());
    }

    private static FarkleDeskBlockEntity load(FarkleExample.Host host, CompoundTag tag) {
        // A fresh entity that is never added to the level, so loading never touches the placed
        // desk.
        BlockPos pos = new BlockPos(9101, 64, 0);
        FarkleDeskBlockEntity desk = new FarkleDeskBlockEntity(pos, ModFarkle.FARKLE_DESK.get().defaultBlockState());
        desk.loadCustomOnly(TagValueInput.create(host.overworld().registryAccess(), tag));
        return desk;
    }
}
