/*
 * Gives a named, enchanted dice item to a server player who earns one of the advancements listed
 * in the trophy table. onEarn looks up the earned advancement's id, and a match yields a factory
 * that builds the stack. The stack is built for that player, because its lore carries the player's
 * name and its enchantment is resolved through the player's registry access. give then places the
 * stack in the inventory or drops it, and any advancement not in the table is ignored.
 */
package jalrorex.farkle.advancement;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import jalrorex.farkle.ModFarkle;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * 成就奖励：获得对应成就时，发放一件带名字、颁发人署名和附魔的纪念骰子。
 */
public final class FarkleAdvancementRewards {

    private FarkleAdvancementRewards() {}

    /**
     * Fixed description of one reward; build adds an enchantment only when enchant is non-null and
     * enchantLevel is above zero.
     */
    private record Trophy(DeferredItem<? extends Item> item,
                          String name,
                          ChatFormatting color,
                          ResourceKey<Enchantment> enchant,
                          int enchantLevel) {
    }

    /**
     * Keys are made by entry in the "farkle" namespace, so "master" becomes farkle:master.
     * Map.ofEntries throws at class initialisation on a duplicate key, so each path must be
     * unique. Values are lambdas, so every award builds a fresh stack.
     */
    private static final Map<Identifier, Function<ServerPlayer, ItemStack>> TROPHIES = Map.ofEntries(
            entry("master",               new Trophy(ModFarkle.DICE_GOLD,            "全桌王者", ChatFormatting.GOLD,        Enchantments.UNBREAKING, 2)),
            entry("snail_marathon",       new Trophy(ModFarkle.DICE_RESIN,           "忍者神蜗", ChatFormatting.GREEN,       Enchantments.UNBREAKING, 5)),
            entry("kingdom_flash",        new Trophy(ModFarkle.DICE_DIAMOND,         "大师反击", ChatFormatting.AQUA,        Enchantments.EFFICIENCY, 5)),
            entry("marathon_dawn",        new Trophy(ModFarkle.DICE_RESIN,           "破晓号",   ChatFormatting.GOLD,        Enchantments.UNBREAKING, 3)),
            entry("no_straight_ascetic",  new Trophy(ModFarkle.DICE_COPPER,          "苦行僧",   ChatFormatting.GOLD,        Enchantments.UNBREAKING, 3)),
            entry("crazy_overshoot",      new Trophy(ModFarkle.DICE_AMETHYST,        "过犹不及", ChatFormatting.LIGHT_PURPLE, Enchantments.FORTUNE,    2)),
            entry("three_pours",          new Trophy(ModFarkle.DICE_NETHERITE,       "三振出局", ChatFormatting.DARK_GRAY,   Enchantments.EFFICIENCY, 4)),
            entry("hundred_pours",        new Trophy(ModFarkle.DICE_DRIPSTONE,       "百炼",     ChatFormatting.GOLD,        Enchantments.UNBREAKING, 5)),
            entry("one_min_miracle",      new Trophy(ModFarkle.DICE_EMERALD,         "奇迹一秒", ChatFormatting.GREEN,       Enchantments.FORTUNE,    3)),
            entry("hot_blood",            new Trophy(ModFarkle.DICE_WARPED,          "热血",     ChatFormatting.DARK_AQUA,   Enchantments.FIRE_ASPECT, 2)),
            entry("steady_dog",           new Trophy(ModFarkle.DICE_IRON,            "稳",       ChatFormatting.GRAY,        Enchantments.UNBREAKING, 4)),
            entry("endgame_thrower",      new Trophy(ModFarkle.DICE_CRYING_OBSIDIAN, "终焉",     ChatFormatting.DARK_PURPLE, Enchantments.MENDING,    1)));

    private static Map.Entry<Identifier, Function<ServerPlayer, ItemStack>> entry(String path, Trophy trophy) {
        // The lambda holds the trophy and defers build until the earning player is known.
        return Map.entry(Identifier.fromNamespaceAndPath("farkle", path), p -> build(p, trophy));
    }

    @SubscribeEvent
    public static void onEarn(AdvancementEvent.AdvancementEarnEvent event) {
        // Non-server players are skipped, so rewards are only created on the server side.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Function<ServerPlayer, ItemStack> factory = TROPHIES.get(event.getAdvancement().id());
        // Advancements outside the table give null here and grant nothing.
        if (factory == null) return;
        give(player, factory.apply(player));
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // When addItem returns false because the inventory cannot take the stack, the stack is
        // dropped into the world instead, so the reward is not lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    private static ItemStack build(ServerPlayer player, Trophy trophy) {
        // DeferredItem.get resolves the registered item and fails if the item is not yet
        // registered.
        ItemStack stack = new ItemStack(trophy.item().get());
        stack.set(DataComponents.ITEM_NAME, Component.literal(trophy.name()).withStyle(trophy.color()));
        stack.set(DataComponents.LORE, awardedLore(player));
        if (trophy.enchant() != null && trophy.enchantLevel() > 0) {
            enchant(stack, player, trophy.enchant(), trophy.enchantLevel());
        }
        // Enchantments and lore are hidden from the tooltip, so only the coloured name shows; the
        // enchantment component is still set on the stack.
        stack.set(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT
                .withHidden(DataComponents.ENCHANTMENTS, true)
                .withHidden(DataComponents.LORE, true));
        return stack;
    }

    private static ItemLore awardedLore(ServerPlayer player) {
        // The name is read from the game profile when the award is made, so the lore keeps the
        // name the player had at that time.
        String name = player.getGameProfile().name();
        return new ItemLore(List.of(
                Component.literal("颁发给：" + name).withStyle(ChatFormatting.GOLD)));
    }

    private static void enchant(ItemStack stack, ServerPlayer player, ResourceKey<Enchantment> key, int level) {
        // Both lookups throw if the enchantment registry or the key is absent, for example if the
        // current registries do not contain that enchantment.
        Holder<Enchantment> holder = player.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
        // Starting from EMPTY leaves exactly one enchantment; for "snail_marathon" that is
        // UNBREAKING at level 5.
        ItemEnchantments.Mutable e = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        e.set(holder, level);
        stack.set(DataComponents.ENCHANTMENTS, e.toImmutable());
    }
}
