/*
 * Keeps each dimension's virtual spawner entries, keyed by packed block position, with a chunk
 * index kept in step so radius queries only visit nearby chunks. The level-wide tick runs every 20
 * game ticks. It drops entries whose block is no longer a spawner and lets every other entry turn
 * elapsed time into items in its paged inventory. save and load move entries to and from NBT,
 * writing only pages that hold items, and of() builds one SavedDataType per level so the level's
 * data storage can create or load the instance. Each Entry caches its inventory totals and first
 * free output slot, and its container's setChanged override marks both caches stale.
 */
package de.lanlebex.fps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class SpawnerData extends SavedData {
    /**
     * Upper bound load applies to a saved count before the configured stack limit moves any
     * surplus into excessSpawners.
     */
    public static final int MAX_STACK = 20_000;
    public static final int SLOTS_PER_PAGE = 45;
    /**
     * Full inventory size across every page the hard limit allows, independent of the configured
     * page limit.
     */
    public static final int MAX_SLOTS = SLOTS_PER_PAGE * FpsConfig.HARD_MAX_PAGES;

    /**
     * Weak keys let a level's entry go once the level is no longer referenced elsewhere; one type
     * per level is needed because its codec captures that level's registries.
     */
    private static final Map<ServerLevel, SavedDataType<SpawnerData>> TYPES = new WeakHashMap<>();
    private final Map<Long, Entry> spawners = new HashMap<>();
    /**
     * Maps a chunk key to the packed positions of entries in that chunk; index and unindex keep it
     * matching the spawners map.
     */
    private final Map<Long, Set<Long>> chunks = new HashMap<>();

    /**
     * Every entry is clamped to the stack limit first; the returned view is read-only but still
     * reflects later changes to the map.
     */
    public Map<Long, Entry> entries() {
        spawners.values().forEach(Entry::enforceStackLimit);
        return Collections.unmodifiableMap(spawners);
    }
    public Entry get(BlockPos pos) {
        Entry entry = spawners.get(pos.asLong());
        if (entry != null) entry.enforceStackLimit();
        return entry;
    }

    /**
     * The new number is one above the highest number this dimension holds for the same owner and
     * kind, so an owner with #1 and #3 gets #4; a null owner matches nothing and always gets #1.
     */
    public Entry add(BlockPos pos, SpawnerType kind, int count, long now, UUID owner) {
        Entry entry = new Entry(kind, count, now, this);
        entry.owner = owner;
        int number = 0;
        for (Entry old : spawners.values()) {
            if (owner == null || !owner.equals(old.owner) || old.kind != kind) continue;
            number = Math.max(number, old.number);
        }
        entry.number = number + 1;
        Entry previous = spawners.put(pos.asLong(), entry);
        // A replaced entry is marked inactive so mayAccess and setOwnerProtection refuse any
        // holder still pointing at it.
        if (previous != null) previous.active = false;
        index(pos.asLong());
        setDirty();
        return entry;
    }

    /**
     * Numbers across all given dimensions. Unlike add, null owners match each other here. With
     * others at #1 and #2, an entry holding #2 with keepExisting conflicts and becomes #3; an
     * entry holding #5 keeps it.
     */
    static void assignNumber(Iterable<SpawnerData> dimensions, Entry entry, boolean keepExisting) {
        int highest = 0;
        boolean conflict = false;
        for (SpawnerData dimension : dimensions) {
            for (Entry other : dimension.spawners.values()) {
                if (other == entry || other.kind != entry.kind || !Objects.equals(other.owner, entry.owner)) continue;
                highest = Math.max(highest, other.number);
                if (other.number == entry.number) conflict = true;
            }
        }
        if (!keepExisting || entry.number < 1 || conflict) entry.number = highest + 1;
    }

    public Entry remove(BlockPos pos) {
        Entry entry = spawners.remove(pos.asLong());
        if (entry != null) { entry.active = false; unindex(pos.asLong()); setDirty(); }
        return entry;
    }

    /**
     * x fills the low 32 bits and z the high 32; masking x stops a negative x from sign-extending
     * over z, so x = -1, z = 2 gives 0x2_FFFF_FFFF.
     */
    private static long chunkKey(int x, int z) {
        return (long) x & 0xffff_ffffL | ((long) z << 32);
    }

    /**
     * Shifting right by 4 floors toward negative infinity, so block x = -1 falls in chunk -1
     * rather than 0.
     */
    private void index(long pos) {
        BlockPos block = BlockPos.of(pos);
        chunks.computeIfAbsent(chunkKey(block.getX() >> 4, block.getZ() >> 4), ignored -> new HashSet<>()).add(pos);
    }

    private void unindex(long pos) {
        BlockPos block = BlockPos.of(pos);
        long key = chunkKey(block.getX() >> 4, block.getZ() >> 4);
        Set<Long> set = chunks.get(key);
        // Empty sets are removed so the index holds only chunks that contain entries.
        if (set != null) { set.remove(pos); if (set.isEmpty()) chunks.remove(key); }
    }

    /**
     * Shift binds looser than minus, so each bound is (coordinate ± radius) >> 4; center x = 10
     * with radius 20 scans chunks -1 to 1. Candidates are then filtered by squared distance, and
     * the result is sorted by packed value so the order is stable.
     */
    public List<Long> nearby(BlockPos center, int radius) {
        List<Long> result = new ArrayList<>();
        for (int x = center.getX() - radius >> 4; x <= (center.getX() + radius) >> 4; x++) {
            for (int z = center.getZ() - radius >> 4; z <= (center.getZ() + radius) >> 4; z++) {
                Set<Long> set = chunks.get(chunkKey(x, z));
                if (set == null) continue;
                for (long pos : set) if (center.distSqr(BlockPos.of(pos)) <= (double) radius * radius) result.add(pos);
            }
        }
        result.sort(Long::compare);
        return result;
    }

    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Work happens only on every 20th game tick, so each pass normally sees 20 elapsed ticks.
        if (now % 20L != 0L) return;
        Iterator<Map.Entry<Long, Entry>> it = spawners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Entry> item = it.next();
            BlockPos pos = BlockPos.of(item.getKey());
            Entry entry = item.getValue();
            entry.enforceStackLimit();
            if (!level.hasChunkAt(pos)) {
                // Never catch up for time the mod was not allowed to observe.
                entry.lastGameTime = now;
                continue;
            }
            // The entry is deactivated and unindexed before its items drop, and removal goes
            // through the iterator so the loop over spawners stays valid.
            if (!level.getBlockState(pos).is(Blocks.SPAWNER)) {
                entry.active = false;
                unindex(item.getKey());
                // A block gone without a break event, such as by an explosion, drops what the entry
                // holds as a confirmed break would.
                FritOreProductionSpawners.dropBreakItems(entry, false, entry.storedItemCount() > 0,
                        stack -> Block.popResource(level, pos, stack));
                it.remove();
                setDirty();
                continue;
            }
            // Runs for every loaded spawner block before the redstone check, so it applies even
            // while production waits for a signal.
            FritOreProductionSpawners.neutralizeVanillaSpawner(level, pos);
            // Advancing lastGameTime while unpowered means no production is banked for the time
            // without a signal.
            if (entry.redstoneEnabled && !level.hasNeighborSignal(pos)) {
                entry.lastGameTime = now;
                continue;
            }
            entry.tick(now, this);
        }
    }

    /**
     * Each entry becomes one compound; the owner tag is written only when an owner is set, and
     * load leaves the owner null when that tag is absent.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (var item : spawners.entrySet()) {
            Entry entry = item.getValue();
            entry.enforceStackLimit();
            CompoundTag e = new CompoundTag();
            e.putLong("pos", item.getKey());
            e.putString("kind", entry.kind.id);
            e.putInt("count", entry.count);
            e.putLong("fps_excess_spawners", entry.excessSpawners);
            e.putLong("remainder", entry.remainder);
            e.putLong("lastTime", entry.lastGameTime);
            e.putBoolean("fps_redstone", entry.redstoneEnabled);
            e.putBoolean("fps_owner_protected", entry.ownerProtected);
            e.putInt("fps_number", entry.number);
            e.putString("fps_name", entry.name);
            if (entry.owner != null) e.store("fps_owner", UUIDUtil.CODEC, entry.owner);
            ListTag pages = new ListTag();
            // Pages are walked up to the hard limit, not the configured one, so items on pages
            // beyond a lowered limit are still saved.
            for (int page = 0; page < FpsConfig.HARD_MAX_PAGES; page++) {
                NonNullList<ItemStack> items = NonNullList.withSize(SLOTS_PER_PAGE, ItemStack.EMPTY);
                boolean any = false;
                for (int slot = 0; slot < SLOTS_PER_PAGE; slot++) {
                    ItemStack stack = entry.inventory.getItem(page * SLOTS_PER_PAGE + slot);
                    items.set(slot, stack);
                    any |= !stack.isEmpty();
                }
                if (!any) continue;   // Empty pages occupy no NBT.
                CompoundTag pageTag = new CompoundTag();
                pageTag.putInt("page", page);
                // Each page is serialized as its own item list and merged into a tag carrying its
                // page index, which load uses to restore the slot offset.
                TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
                ContainerHelper.saveAllItems(output, items);
                pageTag.merge(output.buildResult());
                pages.add(pageTag);
            }
            e.put("fps_pages", pages);
            entries.add(e);
        }
        tag.put("entries", entries);
        return tag;
    }

    /**
     * Entries whose kind is not found are skipped and so vanish on the next save. Negative
     * remainder and excess values are raised to 0.
     */
    private static SpawnerData load(CompoundTag tag, HolderLookup.Provider registries) {
        SpawnerData data = new SpawnerData();
        ListTag entries = tag.getListOrEmpty("entries");
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag e = entries.getCompoundOrEmpty(index);
            SpawnerType kind = SpawnerType.find(e.getStringOr("kind", ""));
            if (kind == null) continue;
            // A missing or out-of-range count becomes 1 to MAX_STACK; enforceStackLimit below then
            // moves anything above the configured maximum into excessSpawners.
            Entry entry = new Entry(kind, Math.max(1, Math.min(MAX_STACK, e.getIntOr("count", 0))),
                    e.getLongOr("lastTime", 0L), data);
            entry.remainder = Math.max(0L, e.getLongOr("remainder", 0L));
            entry.excessSpawners = Math.max(0L, e.getLongOr("fps_excess_spawners", 0L));
            entry.enforceStackLimit();
            entry.redstoneEnabled = e.getBooleanOr("fps_redstone", false);
            // Without the key, the constructor's configured default stays in place.
            if (e.contains("fps_owner_protected")) entry.ownerProtected = e.getBooleanOr("fps_owner_protected", false);
            entry.number = e.getIntOr("fps_number", 0);
            entry.name = e.getStringOr("fps_name", "");
            e.read("fps_owner", UUIDUtil.CODEC).ifPresent(owner -> entry.owner = owner);
            if (e.contains("fps_pages")) {
                ListTag pages = e.getListOrEmpty("fps_pages");
                for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                    CompoundTag pageTag = pages.getCompoundOrEmpty(pageIndex);
                    int page = pageTag.getIntOr("page", 0);
                    // Page indexes outside the hard range are ignored, so a bad index cannot write
                    // past the inventory.
                    if (page < 0 || page >= FpsConfig.HARD_MAX_PAGES) continue;
                    NonNullList<ItemStack> items = NonNullList.withSize(SLOTS_PER_PAGE, ItemStack.EMPTY);
                    ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING, registries, pageTag), items);
                    for (int slot = 0; slot < SLOTS_PER_PAGE; slot++) {
                        entry.inventory.setItem(page * SLOTS_PER_PAGE + slot, items.get(slot));
                    }
                }
            }
            data.spawners.put(e.getLongOr("pos", 0L), entry);
            data.index(e.getLongOr("pos", 0L));
        }
        return data;
    }

    /**
     * The type for a level is built once and reused; its codec carries that level's registry
     * access into load and save.
     */
    public static SpawnerData of(ServerLevel level) {
        SavedDataType<SpawnerData> type = TYPES.computeIfAbsent(level, key -> {
          HolderLookup.Provider registries = key.registryAccess();
          return new SavedDataType<>(
              Identifier.fromNamespaceAndPath(FritOreProductionSpawners.MODID, "spawners"),
              SpawnerData::new,
              CompoundTag.CODEC.xmap(tag -> load(tag, registries), data -> data.save(new CompoundTag(), registries)),
              null);
        });
        return level.getDataStorage().computeIfAbsent(type);
    }

    /**
     * One stack of spawners at a position: its production state, access settings and a paged
     * output inventory.
     */
    public static final class Entry {
        public final SpawnerType kind;
        public int count;
        /**
         * Spawners above the configured stack limit; they do not produce.
         */
        public long excessSpawners;
        private final SpawnerData data;
        /**
         * Production progress in units where 72,000 make one item.
         */
        public long remainder;
        public boolean redstoneEnabled;
        public long lastGameTime;
        public UUID owner;
        public boolean ownerProtected;
        public int number;
        public String name = "";
        /**
         * Cleared once the entry is removed or replaced; inactive entries deny access and skip
         * production.
         */
        public boolean active = true;
        private boolean inventoryDirty = true;
        private long cachedItems;
        private int cachedUsedSlots;
        /**
         * Starts at 1 because usedPages counts an empty inventory as one page.
         */
        private int cachedUsedPages = 1;

        private boolean spaceDirty = true;
        private int cachedSpaceLimit;
        /**
         * -1 means no slot within the configured pages can take output.
         */
        private int firstOutputSlot = -1;
        public final SimpleContainer inventory = new SimpleContainer(MAX_SLOTS) {
            // Every container change stales both caches and marks the saved data dirty.
            @Override public void setChanged() { super.setChanged(); inventoryDirty = true; spaceDirty = true; if (data != null) data.setDirty(); }
        };

        Entry(SpawnerType kind, int count, long now, SpawnerData data) {
            this.kind = kind;
            this.data = data;
            this.count = count;
            this.lastGameTime = now;
            this.redstoneEnabled = FpsConfig.defaultRedstoneEnabled;
            this.ownerProtected = FpsConfig.ownerOnly;
        }
        public String displayName() {
            return name.isBlank() ? typeName() + " #" + number : name;
        }
        public String typeName() {
            return kind.id.substring(0, 1).toUpperCase(Locale.ROOT) + kind.id.substring(1);
        }

        /**
         * Multiplying as long keeps a large count times a large rate from overflowing int.
         */
        public long hourly() {
            enforceStackLimit();
            return (long) count * FpsConfig.hourly(kind);
        }

        /**
         * A configured maximum of 0 or less acts as 1. With maximum 64 and count 100, 36 move to
         * excessSpawners, count becomes 64 and partial progress is cleared.
         */
        void enforceStackLimit() {
            int maximum = Math.max(1, FpsConfig.maxSpawnerStack);
            if (count <= maximum) return;
            excessSpawners += count - maximum;
            count = maximum;
            remainder = 0L;
            data.setDirty();
        }

        void removeExcessSpawners(int amount) {
            // The amount is clamped to between 0 and the current excess, so excessSpawners never
            // goes negative.
            excessSpawners -= Math.min(excessSpawners, Math.max(0, amount));
            data.setDirty();
        }

        public int usedSlots() {
            updateInventoryTotals();
            return cachedUsedSlots;
        }

        public long storedItemCount() {
            updateInventoryTotals();
            return cachedItems;
        }

        public int usedPages() {
            updateInventoryTotals();
            return cachedUsedPages;
        }

        /**
         * Pages is the page of the last non-empty slot plus one, at least 1; a single item in slot
         * 50 gives 2 pages even with page one empty.
         */
        private void updateInventoryTotals() {
            if (!inventoryDirty) return;
            long items = 0L;
            int slots = 0;
            int pages = 1;
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.isEmpty()) continue;
                items += stack.getCount();
                slots++;
                pages = slot / SLOTS_PER_PAGE + 1;
            }
            cachedItems = items;
            cachedUsedSlots = slots;
            cachedUsedPages = pages;
            inventoryDirty = false;
        }

        public boolean mayAccess(UUID player, boolean bypass) {
            // An inactive entry denies everyone; otherwise access needs protection off, no owner,
            // the owner, or a bypass the config allows.
            return active && (!ownerProtected || owner == null || owner.equals(player) || (FpsConfig.operatorBypass && bypass));
        }

        public boolean setOwnerProtection(UUID player, boolean enabled) {
            if (!active || owner == null || !owner.equals(player)) return false;
            ownerProtected = enabled;
            return true;
        }

        public boolean isFull() { return !hasOutputSpace(); }

        /**
         * Checks run in this order, so an unloaded chunk reports Unloaded even when the kind is
         * disabled or storage is full.
         */
        public String status(ServerLevel level, BlockPos pos) {
            if (!level.hasChunkAt(pos)) return "Unloaded";
            if (!FpsConfig.isEnabled(kind)) return "Disabled";
            if (hourly() == 0) return "Paused";
            if (usedPages() > FpsConfig.maxPages) return "Storage Over Limit";
            if (isFull()) return "Storage Full";
            if (redstoneEnabled && !level.hasNeighborSignal(pos)) return "Waiting for Redstone";
            return "Producing";
        }

        public void tick(long now, SpawnerData data) {
            enforceStackLimit();
            // Elapsed time is capped at 1,200 ticks, so a long gap yields at most one minute's
            // production at 20 ticks per second.
            long elapsed = Math.max(0L, Math.min(1200L, now - lastGameTime));
            lastGameTime = now;
            if (elapsed == 0L) return;
            // While production cannot run, remainder is cleared so no progress is banked for
            // later.
            if (!active || hourly() == 0L || !hasOutputSpace()) {
                remainder = 0L;
                data.setDirty();
                return;
            }

            // Hourly output is spread over 72,000 ticks. At 360 per hour, each 20-tick pass adds
            // 7,200 units, and the tenth pass reaches 72,000 and yields one item. floorMod keeps a
            // negative or oversized remainder within range.
            long units = Math.floorMod(remainder, 72_000L) + elapsed * hourly();
            long produced = units / 72_000L;
            if (produced > 0) {
                long accepted = put(produced);
                // If any item was refused or storage is now full, the fractional progress is
                // dropped instead of carried over.
                remainder = accepted >= produced && hasOutputSpace() ? units % 72_000L : 0L;
            } else {
                remainder = units;
            }
            data.setDirty();
        }

        /**
         * Fills slots in order from the first one with space, stopping at the configured page
         * limit, and returns how many items were placed; an empty slot takes up to the output
         * item's default stack size.
         */
        public long put(long amount) {
            if (amount <= 0) return 0;
            int firstSlot = findOutputSlot();
            if (firstSlot < 0) return 0;

            long remaining = amount;
            int slots = Math.min(MAX_SLOTS, FpsConfig.maxPages * SLOTS_PER_PAGE);
            int slot = firstSlot;
            while (slot < slots && remaining > 0L) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.isEmpty() || stack.is(kind.output)) {
                    int max = stack.isEmpty() ? kind.output.getDefaultMaxStackSize() : stack.getMaxStackSize();
                    int accepted = (int) Math.min(max - (stack.isEmpty() ? 0 : stack.getCount()), remaining);
                    if (accepted > 0) {
                        if (stack.isEmpty()) inventory.setItem(slot, new ItemStack(kind.output, accepted));
                        else {
                            stack.grow(accepted);
                            // Growing the stack in place bypasses setItem, so setChanged must be
                            // called here to stale the caches and mark the data dirty.
                            inventory.setChanged();
                        }
                        remaining -= accepted;
                    }
                }
                slot++;
            }
            // Slots before the last one touched are already full or hold other items, so the space
            // scan restarts there instead of at slot 0.
            updateSpaceCache(Math.max(firstSlot, slot - 1), slots);
            return amount - remaining;
        }

        private boolean hasOutputSpace() {
            return findOutputSlot() >= 0;
        }

        /**
         * Returns -1 when used pages exceed the configured limit. The cached slot is reused unless
         * the inventory changed or the configured slot limit differs from the one the cache was
         * built for.
         */
        private int findOutputSlot() {
            if (usedPages() > FpsConfig.maxPages) return -1;
            int slots = Math.min(MAX_SLOTS, FpsConfig.maxPages * SLOTS_PER_PAGE);
            if (!spaceDirty && cachedSpaceLimit == slots) return firstOutputSlot;

            updateSpaceCache(0, slots);
            return firstOutputSlot;
        }

        private void updateSpaceCache(int startSlot, int slots) {
            firstOutputSlot = -1;
            // The scan stops at the first empty slot or the first output stack below its maximum
            // size.
            for (int slot = startSlot; slot < slots; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.isEmpty() || (stack.is(kind.output)
                        && stack.getCount() < stack.getMaxStackSize())) {
                    firstOutputSlot = slot;
                    break;
                }
            }
            cachedSpaceLimit = slots;
            spaceDirty = false;
        }
    }
}
