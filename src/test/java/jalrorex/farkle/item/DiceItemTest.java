package jalrorex.farkle.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.List;

import jalrorex.farkle.client.gui.FarkleDicePickScreen;
import jalrorex.farkle.example.FarkleExample;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.PlayerAdvancements;
import net.minecraft.advancements.ServerAdvancementManager;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import org.junit.jupiter.api.Test;

/** Job 12: a die hovered in the pick screen: its name, its hidden enchantments and lore, then the .desc lines,
 *  grade lines coloured by sign. */
class DiceItemTest {
    /**
     * One line per tooltip line: its colour, then its text. "null" stands for any style other than
     * a single plain format from the four listed.
     */
    private static String shown(List<Component> lines) {
        StringBuilder out = new StringBuilder();
        for (Component line : lines) {
            ChatFormatting colour = null;
            for (ChatFormatting f : List.of(ChatFormatting.GRAY, ChatFormatting.GREEN, ChatFormatting.RED,
                    ChatFormatting.GOLD)) {
                if (line.getStyle().equals(Style.EMPTY.applyFormat(f))) colour = f;
            }
            out.append(colour).append(' ').append(line.getString()).append('\n');
        }
        return out.toString();
    }

    @Test
    void tooltipListsHiddenPartsThenDescColouredBySign() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos pos = new BlockPos(9300, 64, 0);
        ServerPlayer dee = host.addPlayer("Dee", 9300.5, 64, 1.5);
        // Earning "master" gives the gold trophy die, whose display hides its enchantment and lore.
        PlayerAdvancements.of(dee).award(ServerAdvancementManager.of(host.server()).getAllAdvancements().stream()
                .filter(a -> a.id().getPath().equals("master")).findFirst().orElseThrow(), "master");
        // Dee's inventory starts empty, so the awarded die lands in slot 0.
        ItemStack trophy = dee.getInventory().getItem(0);
        // Dee sits at a desk and hovers the die's line in the pick screen (a 220x208 panel centred, rows from y+60).
        host.placeDesk(dee, pos);
        Minecraft mc = host.attachClient(dee);
        host.rightClick(dee, pos);
        FarkleDicePickScreen picker = assertInstanceOf(FarkleDicePickScreen.class, mc.screen);
        // Points 30 px into the panel and 11 px into the first row. On a 320x240 screen: x = 50 +
        // 30 = 80, y = 16 + 71 = 87.
        List<Component> lines = host.drawGui((picker.width - 220) / 2 + 30, (picker.height - 208) / 2 + 71).tooltip;
        assertEquals(trophy.getHoverName().getString(), lines.getFirst().getString());
        // Positive grade values are green and negative ones red.
        String desc = """
                GRAY Charges when rolling 1 or 6 dice.
                GRAY Luck on a charged roll (counts once):
                GREEN PERFECT: +0.5
                GREEN GOOD: +0.025
                GREEN NORMAL: +0.025
                RED BAD: -1.0
                """;
        // The enchantment line in grey and the gold lore line come before the .desc lines, even
        // though the die's display hides both.
        String hidden = "GRAY " + Component.translatable("enchantment.minecraft.unbreaking").getString() + " "
                + Component.translatable("enchantment.level.2").getString() + "\nGOLD 颁发给：Dee\n";
        assertEquals(hidden + desc, shown(lines.subList(1, lines.size())));
        // Shown parts are the game's to list, not the item's.
        List<Component> own = new ArrayList<>();
        // Called straight on the item, the hover text holds only the .desc lines, so the pick
        // screen has to add the hidden enchantment and lore itself.
        trophy.getItem().appendHoverText(trophy, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, own::add,
                TooltipFlag.NORMAL);
        assertEquals(desc, shown(own));
    }
}
