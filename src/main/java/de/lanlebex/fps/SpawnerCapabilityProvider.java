/*
 * Exposes an item handler for a block entity, backed by the spawner entry recorded at its position
 * in the server level's SpawnerData. Each item-handler query looks up that entry and reuses a
 * lazily built SpawnerInventoryHandler until a different entry object is found.
 */
package de.lanlebex.fps;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.capabilities.Capabilities;
import net.neoforged.neoforge.common.capabilities.Capability;
import net.neoforged.neoforge.common.capabilities.ICapabilityProvider;
import net.neoforged.neoforge.common.util.LazyOptional;
import net.neoforged.neoforge.items.IItemHandler;

final class SpawnerCapabilityProvider implements ICapabilityProvider {
    private final BlockEntity entity;
    private SpawnerData.Entry current;
    private LazyOptional<IItemHandler> handler = LazyOptional.empty();

    SpawnerCapabilityProvider(BlockEntity entity) {
        this.entity = entity;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Other capabilities and non-server levels get an empty optional, so the handler exists
        // only server-side.
        if (capability != Capabilities.ITEM_HANDLER || !(entity.getLevel() instanceof ServerLevel level)) {
            return LazyOptional.empty();
        }

        SpawnerData.Entry entry = SpawnerData.of(level).get(entity.getBlockPos());
        // Rebuild the cached handler only when the spawner entry at this position has changed
        if (entry != current) {
            // Invalidating the old optional before replacing it signals holders of the previous
            // handler that it no longer applies.
            invalidate();
            current = entry;
            handler = entry == null ? LazyOptional.empty() : LazyOptional.of(() -> new SpawnerInventoryHandler(entry));
        }

        return handler.cast();
    }

    void invalidate() {
        handler.invalidate();
    }
}
