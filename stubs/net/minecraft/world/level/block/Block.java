// Stand-in for Minecraft's net.minecraft.world.level.block.Block, written for this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_CLIENTS = 2;
    private final String id;
    private final BlockState state = new BlockState(this);

    public Block(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public BlockState defaultBlockState() {
        return state;
    }

    /** Drops the stack as an item entity at the block's position. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        ((ServerLevel) level).drop(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
    }
}
