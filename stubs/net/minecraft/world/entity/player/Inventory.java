// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 slots (0-8 hotbar) and the offhand (36).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int OFFHAND = 36;
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        super(37);
        this.player = player;
    }

    /** Merges into matching stacks first, then fills free slots; the given stack keeps what did not fit. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < OFFHAND && !stack.isEmpty(); slot++) {
                ItemStack current = getItem(slot);
                boolean fits = pass == 0 ? !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack) : current.isEmpty();
                int amount = Math.min(stack.getCount(), stack.getMaxStackSize() - current.getCount());
                if (!fits || amount <= 0) continue;
                if (current.isEmpty()) setItem(slot, stack.split(amount));
                else { current.grow(amount); stack.shrink(amount); }
            }
        }
        return stack.isEmpty();
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player;
    }
}
