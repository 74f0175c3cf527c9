// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks the items of the stand-in place.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

public final class Blocks {
    private static final Map<String, Block> BY_ID = new HashMap<>();
    public static final Block AIR = register("air");
    public static final Block SPAWNER = register("spawner");
    public static final Block STONE = register("stone");
    public static final Block REDSTONE_TORCH = register("redstone_torch");
    public static final Block CHEST = register("chest");

    private Blocks() {
    }

    private static Block register(String id) {
        Block block = new Block(id);
        BY_ID.put(id, block);
        return block;
    }

    /** The block with this id (a block item places the block of its own id), or null. */
    public static Block byId(String id) {
        return BY_ID.get(id);
    }
}
