// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments (Minecraft is not served here): the
// keys of the enchantments the mod names. In the game they come from data packs; here each key's enchantment is
// registered into BuiltInRegistries.ENCHANTMENT when this class loads, so registryAccess() lookups find it.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect", 2);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3);

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> register(String name, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
        BuiltInRegistries.ENCHANTMENT.register(key,
                new Enchantment(Component.translatable("enchantment.minecraft." + name), maxLevel));
        return key;
    }
}
