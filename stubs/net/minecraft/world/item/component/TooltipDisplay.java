// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay, written for this mod's calls.
package net.minecraft.world.item.component;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;

/**
 * Minecraft's version also has a flag hiding the whole tooltip, which this one lacks.
 */
public record TooltipDisplay(Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(Set.of());

    public TooltipDisplay withHidden(DataComponentType<?> type, boolean hidden) {
        Set<DataComponentType<?>> set = new HashSet<>(hiddenComponents);
        if (hidden) set.add(type); else set.remove(type);
        return new TooltipDisplay(Set.copyOf(set));
    }
}
