// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, cursor and clicks, no client.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> type;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> type, int containerId) {
        this.type = type;
        this.containerId = containerId;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public MenuType<?> getType() { return type; }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack.isEmpty() ? ItemStack.EMPTY : stack; }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    protected static void checkContainerSize(Container container, int minimum) {
        if (container.getContainerSize() < minimum) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minimum);
        }
    }

    /** Sends changed slots to the client; the stand-in has no client, so nothing is sent. */
    public void broadcastChanges() {
    }

    /** Sends every slot to the client; the stand-in has no client, so nothing is sent. */
    public void broadcastFullState() {
    }

    /** PICKUP takes a slot's stack onto the cursor, or puts, merges or swaps the cursor's; QUICK_MOVE moves a stack across. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            quickMoveStack(player, slotId);
            return;
        }
        ItemStack current = slot.getItem();
        if (carried.isEmpty()) {
            if (!current.isEmpty() && slot.mayPickup(player)) setCarried(slot.remove(current.getMaxStackSize()));
        } else if (slot.mayPlace(carried)) {
            if (current.isEmpty()) {
                slot.set(carried.split(carried.getMaxStackSize()));
            } else if (ItemStack.isSameItemSameComponents(current, carried)) {
                int moved = Math.max(0, Math.min(carried.getCount(), current.getMaxStackSize() - current.getCount()));
                current.grow(moved);
                carried.shrink(moved);
                slot.setChanged();
            } else if (slot.mayPickup(player)) {
                slot.set(carried);
                carried = current;
            }
            setCarried(carried);
        }
    }

    /** Merges into matching stacks first, then fills empty slots that accept the stack; true if anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot slot = slots.get(reverse ? end - 1 - step : start + step);
                ItemStack current = slot.getItem();
                boolean fits = pass == 0 ? !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack) : current.isEmpty();
                int amount = Math.min(stack.getCount(), stack.getMaxStackSize() - current.getCount());
                if (!fits || amount <= 0 || !slot.mayPlace(stack)) continue;
                if (current.isEmpty()) {
                    slot.set(stack.split(amount));
                } else {
                    current.grow(amount);
                    stack.shrink(amount);
                    slot.setChanged();
                }
                moved = true;
            }
        }
        return moved;
    }

    /** Closing gives a stack still on the cursor back to the player, dropping what does not fit. */
    public void removed(Player player) {
        player.getInventory().add(carried);
        if (!carried.isEmpty() && player instanceof ServerPlayer server) server.spawnAtLocation(server.level(), carried);
        carried = ItemStack.EMPTY;
    }
}
