// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SpawnerBlockEntity, written for this mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner();

    /**
     * Takes level and pos; Minecraft's takes pos and block state.
     */
    public SpawnerBlockEntity(Level level, BlockPos pos) {
        super(BlockEntityTypes.MOB_SPAWNER, level, pos);
    }

    public BaseSpawner getSpawner() {
        return spawner;
    }
}
