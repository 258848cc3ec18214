package jalrorex.farkle.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shared item tag keys and stack predicates.
 *
 * <p>The tag membership comes from data packs.
 */
public final class ModItemTags {
	/** Items tagged as dice. */
	public static final TagKey<Item> DICE = TagKey.create(Registries.ITEM,
			Identifier.fromNamespaceAndPath("farkle", "dice"));

	private ModItemTags() {}

	public static boolean isDice(ItemStack stack) {
		return !stack.isEmpty() && stack.is(DICE);
	}

	public static boolean isDice(Item item) {
		return item != null && item.builtInRegistryHolder().is(DICE);
	}
}
