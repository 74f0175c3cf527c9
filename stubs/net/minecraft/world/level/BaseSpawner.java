// Stand-in for Minecraft's net.minecraft.world.level.BaseSpawner: holds the vanilla spawner data, spawns nothing.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class BaseSpawner {
    private short spawnCount = 4;
    private CompoundTag spawnData = new CompoundTag();
    private ListTag spawnPotentials = new ListTag();

    public BaseSpawner() {
        CompoundTag entity = new CompoundTag();
        entity.putString("id", "minecraft:pig");
        spawnData.put("entity", entity);
    }

    /**
     * Only SpawnCount, SpawnData and SpawnPotentials are written, whereas Minecraft also saves the
     * delays, ranges and entity limit.
     */
    public void save(TagValueOutput output) {
        CompoundTag tag = output.buildResult();
        tag.putShort("SpawnCount", spawnCount);
        tag.put("SpawnData", spawnData.copy());
        tag.put("SpawnPotentials", spawnPotentials.copy());
    }

    public void load(Level level, BlockPos pos, TagValueInput input) {
        spawnCount = input.tag().getShortOr("SpawnCount", (short) 4);
        spawnData = input.tag().getCompoundOrEmpty("SpawnData").copy();
        spawnPotentials = input.tag().getListOrEmpty("SpawnPotentials").copy();
    }
}
