// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType (Minecraft is not served here): a typed key
// for the components an ItemStack keeps.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {
    private final Identifier id;

    DataComponentType(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
