package jalrorex.farkle.item;

import java.util.function.Consumer;

import jalrorex.farkle.luck.DieRegistry;
import jalrorex.farkle.luck.DieSpec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class DiceItem extends Item {
	/** Die registry id (e.g. {@code "plain"}). */
	private final String dieId;

	public DiceItem(Properties properties, String dieId) {
		super(properties);
		// A missing or empty id falls back to "plain".
		this.dieId = dieId == null || dieId.isEmpty() ? "plain" : dieId;
	}

	/** The die this item rolls as. */
	public String dieId() {
		return dieId;
	}

	/** Resolved die spec, via {@link DieRegistry#getOrPlain}. */
	public DieSpec die() {
		return DieRegistry.getOrPlain(dieId);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context,
			TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
		/*
		 * Enchantments and lore that the stack's tooltip display hides are still
		 * listed here.
		 */
		ItemEnchantments enchants = stack.get(DataComponents.ENCHANTMENTS);
		if (enchants != null && !enchants.isEmpty() && !display.shows(DataComponents.ENCHANTMENTS)) {
			enchants.addToTooltip(context, builder, flag, stack);
		}
		ItemLore lore = stack.get(DataComponents.LORE);
		if (lore != null && !display.shows(DataComponents.LORE)) {
			for (Component line : lore.lines()) builder.accept(line);
		}

		/*
		 * Description text from the ".desc" translation, split on "\n" into literal
		 * lines; an empty line becomes a blank spacer line.
		 */
		String desc = Component.translatable(getDescriptionId() + ".desc").getString();
		for (String line : desc.split("\n", -1)) {
			if (line.isEmpty())
				builder.accept(Component.literal(" "));
			else
				builder.accept(Component.literal(line).withStyle(lineColor(line)));
		}
	}

	/** Colours "GRADE: value" lines by the sign of the value; other lines are gray. */
	private static ChatFormatting lineColor(String line) {
		int colon = line.indexOf(':');
		if (colon < 0) return ChatFormatting.GRAY;
		String key = line.substring(0, colon);
		if (!key.equals("BAD") && !key.equals("NORMAL") && !key.equals("GOOD")
				&& !key.equals("PERFECT") && !key.equals("PEFECT")) {
			return ChatFormatting.GRAY;
		}
		try {
			double v = Double.parseDouble(line.substring(colon + 1).trim());
			return v > 0 ? ChatFormatting.GREEN : v < 0 ? ChatFormatting.RED : ChatFormatting.WHITE;
		} catch (NumberFormatException e) {
			return ChatFormatting.GRAY;
		}
	}
}
