/*
 * Checks the spectator scoreboard on the client. Ana is attached as the client and never sits; she
 * looks at a desk where Bob plays. The drawn GUI texts should gain Bob's name only once his match
 * has started, not while he is still picking dice, and lose it again when she looks away.
 */
package jalrorex.farkle.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.network.FarklePickConfirmPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 20: an unseated player looking at a desk where a match runs sees its scoreboard (desks at x 9640-9649). */
class FarkleSpectatorHudTest {
    @Test
    void lookingAtARunningDeskShowsItsScoreboard() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(9640, 64, 0);
        ServerPlayer bob = host.addPlayer("Bob", 9640.5, 64, 1.5);
        host.placeDesk(bob, desk);
        ServerPlayer ana = host.addPlayer("Ana", 9640.5, 64, 3.5);
        Minecraft mc = host.attachClient(ana);
        // Ana stands two blocks further south than Bob and turns to face the desk's centre.
        host.lookAt(ana, Vec3.atCenterOf(desk));
        bob.addItem(new ItemStack(ModFarkle.DICE.get(), 6));
        host.rightClick(bob, desk);
        // drawGui renders with the cursor at the corner; only whether the name appears among the
        // drawn texts matters here.
        assertFalse(host.drawGui(0, 0).texts.contains("Bob"));   // Bob picks his dice: no match yet
        host.send(bob, new FarklePickConfirmPayload(desk,
                Collections.nCopies(6, BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get()))));
        // A server tick runs after the confirm before drawing, and the pick screen must be gone by
        // then.
        host.tick();
        assertNull(mc.screen);
        assertTrue(host.drawGui(0, 0).texts.contains("Bob"));

        // Same x and z but y 80, so her view leaves the desk while the match is still running.
        host.lookAt(ana, new Vec3(9640.5, 80, 3.5));   // up at the sky
        assertFalse(host.drawGui(0, 0).texts.contains("Bob"));
    }
}
