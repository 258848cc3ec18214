// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay (Minecraft is not served here):
// whether the tooltip is hidden and which components it leaves out.
package net.minecraft.world.item.component;

import java.util.LinkedHashSet;
import java.util.SequencedSet;

import net.minecraft.core.component.DataComponentType;

public record TooltipDisplay(boolean hideTooltip, SequencedSet<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, new LinkedHashSet<>());

    public TooltipDisplay withHidden(DataComponentType<?> component, boolean hidden) {
        if (hiddenComponents.contains(component) == hidden) return this;
        SequencedSet<DataComponentType<?>> changed = new LinkedHashSet<>(hiddenComponents);
        if (hidden) changed.add(component);
        else changed.remove(component);
        return new TooltipDisplay(hideTooltip, changed);
    }

    public boolean shows(DataComponentType<?> component) {
        return !hideTooltip && !hiddenComponents.contains(component);
    }
}
