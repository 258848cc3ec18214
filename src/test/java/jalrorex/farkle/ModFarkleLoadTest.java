/*
 * Boots the host once and checks the registries entry by entry. The desk block and its block
 * entity type must share the farkle:farkle_desk id, and there must be 18 dice variants, each
 * registered under its own id. The cup, its sound, the tab and both triggers must use the expected
 * paths. The common config must be Config.SPEC, and exactly 15 payloads must be registered.
 */
package jalrorex.farkle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import jalrorex.farkle.config.Config;
import jalrorex.farkle.example.FarkleExample;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

/** Job 1: booting as the loader does registers the mod's content, config and payloads. */
class ModFarkleLoadTest {
    @Test
    void bootRegistersEverything() {
        FarkleExample.Host host = FarkleExample.boot();
        assertEquals(Identifier.fromNamespaceAndPath("farkle", "farkle_desk"),
                BuiltInRegistries.BLOCK.getKey(ModFarkle.FARKLE_DESK.get()));
        assertSame(ModFarkle.FARKLE_DESK_BE.get(),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("farkle", "farkle_desk")));
        assertEquals(18, ModFarkle.DICE_VARIANTS.size());
        // Each deferred variant's id must equal the key the item registry reports for its value,
        // so a variant registered under another name fails here.
        ModFarkle.DICE_VARIANTS.forEach(d -> assertEquals(d.getId(), BuiltInRegistries.ITEM.getKey(d.get())));
        assertEquals("dice_cup", BuiltInRegistries.ITEM.getKey(ModFarkle.DICE_CUP.get()).getPath());
        assertEquals("dice_cup_dance", BuiltInRegistries.SOUND_EVENT.getKey(ModFarkle.DICE_CUP_DANCE.get()).getPath());
        assertEquals("farkle_tab", BuiltInRegistries.CREATIVE_MODE_TAB.getKey(ModFarkle.FARKLE_TAB.get()).getPath());
        assertEquals("match_won", BuiltInRegistries.TRIGGER_TYPES.getKey(ModFarkle.MATCH_WON.get()).getPath());
        assertEquals("match_finished", BuiltInRegistries.TRIGGER_TYPES.getKey(ModFarkle.MATCH_FINISHED.get()).getPath());
        // assertSame rather than equality: the container's common config must hold this very spec
        // object.
        assertSame(Config.SPEC, host.mod().container().getConfigs().get(ModConfig.Type.COMMON).getSpec());
        assertEquals(15, host.mod().payloads().size());
    }
}
