/*
 * Exposes a spawner entry's inventory to item automation through NeoForge's ResourceHandler, as an
 * extraction-only view over the wrapped vanilla container. Reads and extraction go through
 * accessible, which hides every slot (empty resource, zero amount) while the entry is inactive,
 * owner protection is on, extraction is disabled in FpsConfig, or the index is out of range.
 * Insertion is refused in every case: insert returns 0 and isValid returns false.
 */
package de.lanlebex.fps;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Extraction-only automation view of a spawner's inventory, blocked while owner protection is on. */
public final class SpawnerInventoryHandler implements ResourceHandler<ItemResource> {
    private final SpawnerData.Entry entry;
    private final ResourceHandler<ItemResource> storage;

    public SpawnerInventoryHandler(SpawnerData.Entry entry) {
        this.entry = entry;
        // The wrapper is created once, and extraction acts on entry.inventory through it.
        this.storage = VanillaContainerWrapper.of(entry.inventory);
    }

    /**
     * Checked on every call, so turning protection on or disabling extraction takes effect without
     * recreating the handler.
     */
    private boolean accessible(int slot) {
        return entry.active && !entry.ownerProtected
                && FpsConfig.extractionEnabled && slot >= 0 && slot < size();
    }

    @Override
    public int size() {
        return entry.inventory.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return accessible(index) ? storage.getResource(index) : ItemResource.EMPTY;
    }

    @Override
    public long getAmountAsLong(int index) {
        return accessible(index) ? storage.getAmountAsLong(index) : 0L;
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return 64L;
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return false;
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        return 0;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // Requests for zero or negative amounts return 0 without reaching the wrapped storage.
        return accessible(index) && amount > 0 ? storage.extract(index, resource, amount, transaction) : 0;
    }
}
