// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag (Minecraft is not served here): plain or
// advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
