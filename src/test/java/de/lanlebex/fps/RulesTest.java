/*
 * Checks production, stacking, storage, numbering, drop and packing rules, mostly by calling
 * SpawnerData, its Entry, FpsConfig, SpawnerItems and FritOreProductionSpawners directly, with
 * Console where a live world is needed. FpsConfig values are static and several tests assign them,
 * so defaults resets them around each test. The entry helper adds coal at x 64 0 to a detached
 * SpawnerData.
 */
package de.lanlebex.fps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the block jobs rest on, mostly through the mod's package-private code. */
class RulesTest {
    @TempDir
    Path folder;

    @BeforeEach
    @AfterEach
    void defaults() {
        FpsConfig.define();
        FpsConfig.apply();
    }

    private static SpawnerData.Entry entry(SpawnerData data, int x, int count, UUID owner) {
        return data.add(new BlockPos(x, 64, 0), SpawnerType.COAL, count, 0, owner);
    }

    private static List<String> drops(SpawnerData.Entry entry) {
        List<String> drops = new ArrayList<>();
        // Records each dropped stack as "size item-id xN", where N is SpawnerItems.count of the
        // stack, 0 for plain items such as coal.
        FritOreProductionSpawners.dropBreakItems(entry, false, false,
                stack -> drops.add(stack.getCount() + " " + stack.getItem().id() + " x" + SpawnerItems.count(stack)));
        return drops;
    }

    @Test
    void stackLimitMovesSurplusIntoExcessAndDropsPartialProgress() {
        SpawnerData.Entry e = entry(new SpawnerData(), 0, 8, null);
        e.excessSpawners = 2;
        e.remainder = 500;
        // A limit of 0 acts as 1 here. hourly() returns 256, the rate of one coal spawner, the 7
        // surplus spawners join the 2 already in excess to make 9, and the 500 of partial progress
        // is discarded.
        FpsConfig.maxSpawnerStack = 0;
        assertEquals(256, e.hourly());
        assertEquals("1 9 0", e.count + " " + e.excessSpawners + " " + e.remainder);
    }

    @Test
    void productionCarriesFractionsCapsLongGapsAndIgnoresABackwardClock() {
        SpawnerData data = new SpawnerData();
        SpawnerData.Entry e = entry(data, 0, 2, null);
        // Two coal spawners make 512 per hour, so 300 ticks give 512 × 300 = 153600, which is 2
        // items of 72000 with 9600 left over. A clock going back to 100 produces nothing but moves
        // lastGameTime to 100. The next gap of 5000 ticks is capped: 8 new items with 48000 left
        // means 9600 + 512 × 1200 = 624000, so only 1200 ticks counted.
        e.tick(300, data);
        assertEquals("2 9600", e.storedItemCount() + " " + e.remainder);
        e.tick(100, data);
        assertEquals("2 9600 100", e.storedItemCount() + " " + e.remainder + " " + e.lastGameTime);
        e.tick(5100, data);
        assertEquals("10 48000", e.storedItemCount() + " " + e.remainder);
    }

    @Test
    void pagesOverTheLimitOrFullStorageStopProduction() {
        Console c = new Console(folder);
        c.run("join Alice", "/fps give Alice coal 1", "place Alice 2 64 0");
        SpawnerData.Entry e = c.entry(2, 64, 0);
        ServerLevel level = c.overworld();
        BlockPos pos = new BlockPos(2, 64, 0);
        // One page of 45 slots puts slot 45 past the limit, so status reports it and 1200 ticks
        // add nothing to the single stored coal.
        FpsConfig.maxPages = 1;
        e.inventory.setItem(45, new ItemStack(Items.COAL));
        assertEquals("Storage Over Limit", e.status(level, pos));
        c.run("tick 1200");
        assertEquals(1, e.storedItemCount());
        e.inventory.setItem(45, ItemStack.EMPTY);
        // Slots 0 to 44 hold 64 each except 63 in the last, 2879 in all. put(5) returns 1, the one
        // item that still fits, leaving 2880 and Storage Full. While full, the ticks set the 50000
        // remainder to 0 instead of producing. Allowing two pages makes room, and status returns
        // to Producing.
        for (int slot = 0; slot < 45; slot++) e.inventory.setItem(slot, new ItemStack(Items.COAL, slot == 44 ? 63 : 64));
        assertEquals(1, e.put(5));
        assertEquals("Storage Full", e.status(level, pos));
        e.remainder = 50_000;
        c.run("tick 1200");
        assertEquals("2880 0", e.storedItemCount() + " " + e.remainder);
        FpsConfig.maxPages = 2;
        assertEquals("Producing", e.status(level, pos));
    }

    @Test
    void nearbyCoversNegativeChunksWithinASphere() {
        SpawnerData data = new SpawnerData();
        // The centre is (-10, 64, -10) with radius 8. The inside points lie 8 away along an axis
        // or √53 diagonally and span chunks -2 and -1. (-10, 73, -10) is 9 above and (-4, 64, -4)
        // is √72 away, so both fall outside. nearby returns packed positions in ascending order.
        List<BlockPos> inside = List.of(new BlockPos(-18, 64, -10), new BlockPos(-17, 64, -12), new BlockPos(-2, 64, -10),
                new BlockPos(-10, 72, -10));
        Stream.concat(inside.stream(), Stream.of(new BlockPos(-10, 73, -10), new BlockPos(-4, 64, -4)))
                .forEach(pos -> data.add(pos, SpawnerType.COAL, 1, 0, null));
        assertEquals(inside.stream().map(BlockPos::asLong).sorted().toList(), data.nearby(new BlockPos(-10, 64, -10), 8));
    }

    @Test
    void aBreakConfirmationHoldsForTheSamePlayerAndBlockFor200Ticks() {
        Console c = new Console(folder);
        c.run("join Alice", "join Bob", "/fps give Alice coal 1", "place Alice 2 64 0", "tick 300", "item Alice stone");
        // The first break of a spawner holding items only warns. Each group below leaves the
        // spawner standing: 201 ticks let the warning lapse, breaking another block in between
        // replaces it, and Bob's break does not use Alice's warning. A break exactly 200 ticks
        // after Alice's last warning then goes through and drops the stored coal and the spawner.
        assertTrue(c.run("break Alice 2 64 0").contains("[actionbar Alice] §cStorage not empty. Break again within 10s to drop everything."));
        String[][] unconfirmed = {{"tick 201", "break Alice 2 64 0"}, {"place Alice 3 64 0", "break Alice 3 64 0", "break Alice 2 64 0"},
                {"break Bob 2 64 0"}};
        for (String[] lines : unconfirmed) {
            c.run(lines);
            assertTrue(c.overworld().getBlockState(new BlockPos(2, 64, 0)).is(Blocks.SPAWNER), lines[0]);
        }
        String out = c.run("tick 200", "break Alice 2 64 0", "tick 1");
        assertTrue(out.endsWith("[drop] 2 x coal at 2 64 0\n[drop] 1 x spawner at 2 64 0\n"));
    }

    @Test
    void numbersCountEveryDimensionAndASavedNumberYieldsOnConflict() {
        // Numbers count per owner and type across every SpawnerData in the list. The other owner's
        // #5 and Alice's iron #6 do not count, so the nether coal gets 2 after Alice's overworld
        // coal. A saved 1 clashes with that coal and is replaced by the next free number, 3, while
        // a saved 7 clashes with nothing and is kept.
        UUID alice = UUID.randomUUID();
        SpawnerData overworld = new SpawnerData();
        SpawnerData nether = new SpawnerData();
        List<SpawnerData> all = List.of(overworld, nether);
        entry(overworld, 0, 1, alice);
        entry(overworld, 1, 1, UUID.randomUUID()).number = 5;
        overworld.add(new BlockPos(2, 64, 0), SpawnerType.IRON, 1, 0, alice).number = 6;
        SpawnerData.Entry e = entry(nether, 0, 1, alice);
        SpawnerData.assignNumber(all, e, false);
        assertEquals(2, e.number);
        e = entry(nether, 1, 1, alice);
        e.number = 1;
        SpawnerData.assignNumber(all, e, true);
        assertEquals(3, e.number);
        e = entry(nether, 2, 1, alice);
        e.number = 7;
        SpawnerData.assignNumber(all, e, true);
        assertEquals(7, e.number);
    }

    @Test
    void dropsSplitStoredStacksAndExcessUnpacksInStacksOf64() {
        // Stored stacks split at each item's own maximum: 150 coal gives 64, 64 and 22, and 20
        // iron capped at 16 gives 16 and 4. With no excess the 130 spawners leave as one packed
        // item counting 130. The second list has no coal because the first call emptied storage.
        // With 70 in excess, the 130 and the 70 come out as single spawners in stacks of 64.
        SpawnerData.Entry e = entry(new SpawnerData(), 0, 130, null);
        e.inventory.setItem(0, new ItemStack(Items.COAL, 150));
        ItemStack small = new ItemStack(Items.IRON_INGOT, 20);
        small.set(DataComponents.MAX_STACK_SIZE, 16);
        e.inventory.setItem(1, small);
        assertEquals(List.of("64 coal x0", "64 coal x0", "22 coal x0", "16 iron_ingot x0", "4 iron_ingot x0", "1 spawner x130"), drops(e));
        e.excessSpawners = 70;
        assertEquals(List.of("64 spawner x1", "64 spawner x1", "2 spawner x1", "64 spawner x1", "6 spawner x1"), drops(e));
    }

    @Test
    void aPackedItemRestoresEveryFieldAndTheStackLimit() {
        // The round trip must keep count, excess, name, number, protection, redstone mode and
        // owner. The target starts with the packed count and a null owner. With a limit of 5, the
        // 7 active and 3 excess spawners come back as 5 and 5.
        SpawnerData.Entry e = entry(new SpawnerData(), 0, 7, UUID.randomUUID());
        e.excessSpawners = 3;
        e.name = "Vault";
        e.number = 4;
        e.ownerProtected = true;
        e.redstoneEnabled = true;
        ItemStack item = SpawnerItems.packed(e);
        SpawnerData.Entry back = entry(new SpawnerData(), 0, SpawnerItems.count(item), null);
        SpawnerItems.restore(item, back);
        assertEquals(SpawnerTest.state(e), SpawnerTest.state(back));
        FpsConfig.maxSpawnerStack = 5;
        SpawnerItems.restore(item, back);
        assertEquals("5 5", back.count + " " + back.excessSpawners);
    }
}
