// Stand-in for NeoForge's BlockCapability: providers registered per block entity type, looked up at a position.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockCapability<T, C> {
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new HashMap<>();

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /** The capability of the block entity at pos, or null when it has none. */
    public T getCapability(ServerLevel level, BlockPos pos, C context) {
        BlockEntity entity = level.getBlockEntity(pos);
        ICapabilityProvider<BlockEntity, C, T> provider = entity == null ? null : providers.get(entity.getType());
        return provider == null ? null : provider.getCapability(entity, context);
    }
}
