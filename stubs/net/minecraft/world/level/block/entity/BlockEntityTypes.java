// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityTypes, written for this mod's calls.
package net.minecraft.world.level.block.entity;

public final class BlockEntityTypes {
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = new BlockEntityType<>("mob_spawner");

    private BlockEntityTypes() {
    }
}
