// Stand-in for Minecraft's net.minecraft.core.component.DataComponents (Minecraft is not served here): the component
// keys the mod reads and writes on item stacks.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<Component> ITEM_NAME = create("item_name");
    public static final DataComponentType<ItemLore> LORE = create("lore");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = create("enchantments");
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = create("tooltip_display");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> create(String name) {
        return new DataComponentType<>(Identifier.withDefaultNamespace(name));
    }
}
