// Stand-in for NeoForge's VanillaContainerWrapper: a ResourceHandler over a Container's slots.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    private final Container container;

    private VanillaContainerWrapper(Container container) {
        this.container = container;
    }

    public static ResourceHandler<ItemResource> of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    @Override public int size() { return container.getContainerSize(); }
    @Override public ItemResource getResource(int index) { return ItemResource.of(container.getItem(index)); }
    @Override public long getAmountAsLong(int index) { return container.getItem(index).getCount(); }
    @Override public long getCapacityAsLong(int index, ItemResource resource) { return resource.isEmpty() ? 64 : resource.toStack(1).getMaxStackSize(); }
    /**
     * Accepts any resource; NeoForge's asks the container's canPlaceItem.
     */
    @Override public boolean isValid(int index, ItemResource resource) { return true; }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // Ignores the transaction: the slot changes at once and stays changed without a commit,
        // whereas NeoForge's wrapper undoes uncommitted changes.
        ItemStack current = container.getItem(index);
        if (resource.isEmpty() || !(current.isEmpty() || resource.matches(current))) return 0;
        int moved = (int) Math.max(0, Math.min(amount, getCapacityAsLong(index, resource) - current.getCount()));
        if (moved > 0) container.setItem(index, resource.toStack(current.getCount() + moved));
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        return resource.matches(container.getItem(index)) && amount > 0 ? container.removeItem(index, amount).getCount() : 0;
    }
}
