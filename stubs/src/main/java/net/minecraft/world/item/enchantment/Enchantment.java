// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment (Minecraft is not served here): an
// enchantment's name and maximum level, and its tooltip line.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() {
        return maxLevel;
    }

    /** "Name" or "Name <level>", gray, as vanilla lists an enchantment in a tooltip. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = Component.empty().append(enchantment.value().description());
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(Component.literal(" ")).append(Component.translatable("enchantment.level." + level));
        }
        return name.withStyle(ChatFormatting.GRAY);
    }
}
