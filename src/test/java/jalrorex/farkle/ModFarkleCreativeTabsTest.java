/*
 * Checks the creative tab contents the booted host collected. The mod's own tab must list the desk
 * item followed by each dice variant in DICE_VARIANTS order. The functional blocks tab must list
 * only the desk, and the combat tab must be empty.
 */
package jalrorex.farkle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jalrorex.farkle.example.FarkleExample;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 14: the mod's tab lists the desk and every dice variant; the functional blocks tab gets the desk. */
class ModFarkleCreativeTabsTest {
    /**
     * Reduces stacks to their items, so the lists compare by item and order and ignore stack
     * counts.
     */
    private static List<Item> items(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::getItem).toList();
    }

    @Test
    void tabsListTheDeskAndTheDice() {
        FarkleExample.Host host = FarkleExample.boot();
        List<Item> expected = new ArrayList<>(List.of(ModFarkle.FARKLE_DESK_ITEM.get()));
        ModFarkle.DICE_VARIANTS.forEach(d -> expected.add(d.get()));
        // tabContents is looked up by ResourceKey, so the tab's key is rebuilt from the name the
        // tab registry reports for the tab object.
        assertEquals(expected, items(host.mod().tabContents().get(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                BuiltInRegistries.CREATIVE_MODE_TAB.getKey(ModFarkle.FARKLE_TAB.get())))));
        assertEquals(List.of(ModFarkle.FARKLE_DESK_ITEM.get()),
                items(host.mod().tabContents().get(CreativeModeTabs.FUNCTIONAL_BLOCKS)));
        // The combat result is compared as it stands, without items(), so it must be an empty
        // list; a null result fails the comparison.
        assertEquals(List.of(), host.mod().tabContents().get(CreativeModeTabs.COMBAT));
    }
}
