// Stand-in for Minecraft's net.minecraft.util.context.ContextKey (Minecraft is not served here): a typed key for
// render-state data, compared by identity as in the game.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
