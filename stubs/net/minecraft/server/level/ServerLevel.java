// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: blocks, block entities, signals and drops of one dimension.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class ServerLevel extends Level {
    /** A player keeps the chunks within this many blocks loaded. */
    private static final int LOADED_RANGE = 128;
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() { };
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Path folder;
    private final SavedDataStorage dataStorage;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<BlockPos> powered = new HashSet<>();
    public final List<Drop> drops = new ArrayList<>();

    public record Drop(double x, double y, double z, ItemStack stack) {
    }

    public ServerLevel(MinecraftServer server, String name, Path folder) {
        this.server = server;
        this.dimension = new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", name));
        this.folder = folder;
        this.dataStorage = new SavedDataStorage(folder.resolve("data"));
    }

    public MinecraftServer getServer() { return server; }
    public ResourceKey<Level> dimension() { return dimension; }
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }
    public SavedDataStorage getDataStorage() { return dataStorage; }
    public long getGameTime() { return server.getGameTime(); }
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public Set<BlockPos> blockPositions() { return blocks.keySet(); }
    /**
     * A position counts as powered only after setPower switches it on; nothing checks neighbouring
     * redstone as the game does.
     */
    public boolean hasNeighborSignal(BlockPos pos) { return powered.contains(pos); }

    public List<ServerPlayer> players() {
        return server.players.stream().filter(player -> player.level() == this).toList();
    }

    /**
     * A position counts as loaded only while a player in this level is within 128 blocks
     * horizontally, not through the game's chunk loading. For a player at x 0, z 0, the position x
     * 90, z 90 is loaded (16200 ≤ 16384) and x 91, z 91 is not (16562).
     */
    public boolean hasChunkAt(BlockPos pos) {
        return players().stream().anyMatch(player -> Math.pow(player.x - pos.getX(), 2) + Math.pow(player.z - pos.getZ(), 2)
                <= LOADED_RANGE * LOADED_RANGE);
    }

    public void setPower(BlockPos pos, boolean on) {
        if (on) powered.add(pos); else powered.remove(pos);
    }

    /** Sets the block; a spawner gets a new spawner block entity, any other block none. */
    public void setBlock(BlockPos pos, BlockState state) {
        // Setting the same state again still replaces a spawner's block entity and drops its data;
        // the game leaves an unchanged block as it is.
        blockEntities.remove(pos);
        if (state.is(Blocks.AIR)) {
            blocks.remove(pos);
            return;
        }
        blocks.put(pos, state);
        if (state.is(Blocks.SPAWNER)) blockEntities.put(pos, new SpawnerBlockEntity(this, pos));
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // No client to update in the stand-in.
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        server.print("[sound] " + sound.name() + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    /** Drops an item entity; the console's pickup collects it. */
    public void drop(double x, double y, double z, ItemStack stack) {
        // The drop is only recorded for the console; no item entity exists, so nothing falls,
        // merges or despawns.
        drops.add(new Drop(x, y, z, stack.copy()));
        server.print("[drop] " + stack.getCount() + " x " + stack.getItem().id() + " at "
                + (int) Math.floor(x) + " " + (int) Math.floor(y) + " " + (int) Math.floor(z));
    }

    /** Saves the level's saved data and its blocks with their spawner data. */
    public void save() throws IOException {
        dataStorage.saveAll();
        ListTag list = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", pos.asLong());
            tag.putString("id", state.getBlock().id());
            if (blockEntities.get(pos) instanceof SpawnerBlockEntity spawner) {
                TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, REGISTRIES);
                spawner.getSpawner().save(output);
                tag.put("spawner", output.buildResult());
            }
            list.add(tag);
        });
        CompoundTag root = new CompoundTag();
        root.put("blocks", list);
        ListTag signals = new ListTag();
        powered.forEach(pos -> signals.add(new LongTag(pos.asLong())));
        root.put("powered", signals);
        Files.createDirectories(folder);
        NbtIo.writeCompressed(root, folder.resolve("blocks.dat"));
    }

    public void load() throws IOException {
        if (!Files.exists(folder.resolve("blocks.dat"))) return;
        CompoundTag root = NbtIo.readCompressed(folder.resolve("blocks.dat"));
        root.getListOrEmpty("powered").forEach(tag -> powered.add(BlockPos.of(((LongTag) tag).value())));
        ListTag list = root.getListOrEmpty("blocks");
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.getCompoundOrEmpty(index);
            BlockPos pos = BlockPos.of(tag.getLongOr("pos", 0L));
            Block block = Blocks.byId(tag.getStringOr("id", ""));
            if (block == null) continue;
            setBlock(pos, block.defaultBlockState());
            if (getBlockEntity(pos) instanceof SpawnerBlockEntity spawner) {
                spawner.getSpawner().load(this, pos, TagValueInput.create(ProblemReporter.DISCARDING, REGISTRIES, tag.getCompoundOrEmpty("spawner")));
            }
        }
    }
}
