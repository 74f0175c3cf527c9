// Stand-in for Minecraft's net.minecraft.world.inventory.Slot, written for this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    protected final int index;
    public final int x;
    public final int y;

    public Slot(Container container, int index, int x, int y) {
        this.container = container;
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public boolean mayPlace(ItemStack stack) { return true; }
    public boolean mayPickup(Player player) { return true; }
    public ItemStack getItem() { return container.getItem(index); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public ItemStack remove(int amount) { return container.removeItem(index, amount); }
    public void setChanged() { container.setChanged(); }

    public void set(ItemStack stack) {
        container.setItem(index, stack);
        setChanged();
    }
}
