// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity, written for this mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    private final Level level;
    private final BlockPos pos;

    protected BlockEntity(BlockEntityType<?> type, Level level, BlockPos pos) {
        this.type = type;
        this.level = level;
        this.pos = pos;
    }

    public BlockEntityType<?> getType() { return type; }
    public Level getLevel() { return level; }
    public BlockPos getBlockPos() { return pos; }

    /**
     * Does nothing here; Minecraft's setChanged marks the chunk as needing a save.
     */
    public void setChanged() {
    }
}
