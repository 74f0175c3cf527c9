/*
 * Covers placing, stacking, redstone control, production, the storage menu, the actionbar,
 * breaking, explosions, automated extraction and restarts by playing console lines through
 * Console. A new server starts before each test and FpsConfig is reset afterwards. The config
 * helper rewrites the file and runs reload, so edits apply in the middle of a test. Results are
 * read from printed lines, the player inventory and the entry at a position, and state joins an
 * entry's saved fields into one comparable string.
 */
package de.lanlebex.fps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ItemResource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5-13 and 19, through the console lines. */
class SpawnerTest {
    @TempDir
    Path folder;
    Console c;

    @BeforeEach
    void start() {
        c = new Console(folder);
    }

    @AfterEach
    void defaults() {
        // FpsConfig values are static, so they are redefined and reapplied once the test is done.
        FpsConfig.define();
        FpsConfig.apply();
    }

    /** Sets "section key value" lines in the config file, then reloads it. */
    private void config(String... settings) throws Exception {
        Path file = folder.resolve("config/fps-common.toml");
        String text = Files.readString(file);
        for (String setting : settings) {
            String[] s = setting.split(" ");
            // Finds the "[section]" header, then the first "key = " after it, and replaces the
            // rest of that line with the new value; "stacking max_spawners 9" edits max_spawners
            // under [stacking]. Values cannot contain spaces because of the split.
            int at = text.indexOf(s[1] + " = ", text.indexOf("[" + s[0] + "]"));
            text = text.substring(0, at) + s[1] + " = " + s[2] + text.substring(text.indexOf('\n', at));
        }
        Files.writeString(file, text);
        c.run("reload");
    }

    /** Alice joins, gets the coal spawners and places one at 2 64 0. */
    private void place(int count) {
        // Alice gets count spawners and places one, so count − 1 stay in her inventory for later
        // use lines.
        c.run("join Alice", "/fps give Alice coal " + count, "place Alice 2 64 0");
    }

    private String alice() {
        // Returns the owner UUID in the form state prints, so whole state strings can be compared.
        return c.main.server.getPlayerByName("Alice").getUUID().toString();
    }

    private boolean spawnerAt(int x) {
        return c.overworld().getBlockState(new BlockPos(x, 64, 0)).is(Blocks.SPAWNER);
    }

    static String state(SpawnerData.Entry e) {
        // RulesTest also uses this to compare an entry with its packed and restored copy.
        return e.count + " " + e.excessSpawners + " " + e.storedItemCount() + " " + e.displayName() + " #" + e.number
                + " " + e.ownerProtected + " " + e.redstoneEnabled + " " + e.owner;
    }

    @Test
    void placeTracksOwnedSpawnersNumberedAcrossDimensionsWithEmptiedVanillaData() {
        // Numbers run across dimensions for one owner and type, so the overworld, the nether and
        // the overworld again give Coal #1, #2 and #3. The vanilla spawner saves a SpawnCount of
        // 0, and -1 would mean the key is missing.
        place(3);
        c.run("tp Alice 0 64 0 the_nether", "place Alice 2 64 0", "tp Alice 0 64 0 overworld", "place Alice 4 64 0");
        assertEquals("1 0 0 Coal #1 #1 false false " + alice(), state(c.entry(2, 64, 0)));
        assertEquals("Coal #2", SpawnerData.of(c.main.server.getLevel("the_nether")).get(new BlockPos(2, 64, 0)).displayName());
        assertEquals("Coal #3", c.entry(4, 64, 0).displayName());
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, c.overworld().registryAccess());
        ((SpawnerBlockEntity) c.overworld().getBlockEntity(new BlockPos(4, 64, 0))).getSpawner().save(output);
        assertEquals(0, output.buildResult().getShortOr("SpawnCount", (short) -1));
    }

    @Test
    void placeRefusesADisabledTypeAndAPackedStackWhileStackingIsOff() throws Exception {
        place(3);
        // The use adds one spawner to the placed block, so the break drops one packed item with
        // count 2 and one single spawner stays in slot 0, while slot 1 gets the picked-up packed
        // item. With stacking off, the count of 2 is over the limit. With coal disabled even the
        // single spawner is refused, and both items stay in the inventory.
        c.run("use Alice 2 64 0", "break Alice 2 64 0", "tick 1", "pickup Alice", "select Alice 1");
        config("stacking enabled false");
        assertTrue(c.run("place Alice 4 64 0").contains("[actionbar Alice] §cThis packed stack exceeds the configured stacking limit."));
        config("spawners.coal enabled false");
        assertTrue(c.run("select Alice 0", "place Alice 4 64 0").contains("[actionbar Alice] §cThis spawner type is disabled in the server config."));
        assertNull(c.entry(4, 64, 0));
        assertFalse(spawnerAt(4));
        assertTrue(c.run("inv Alice").matches("0: 1 x spawner .*\n1: 1 x spawner .*fps_count:2.*\n"));
    }

    @Test
    void stackAddsOneTheSneakedStackOrAPackedItemWithinTheLimit() throws Exception {
        place(4);
        // Alice's plain use adds one (2), her sneaking use adds the whole held stack of 2 (4), and
        // Bob's creative use adds one without using up his item (5). The packed item holds 3
        // active and 2 excess: its 3 make 8, and its excess stays excess on the block.
        String out = c.run("join Bob creative", "/fps give Bob coal 1", "use Alice 2 64 0", "sneak Alice on", "use Alice 2 64 0", "use Bob 2 64 0");
        assertTrue(out.contains("[actionbar Alice] +1 COAL | Stack: 2/500"));
        assertTrue(out.contains("[actionbar Alice] +2 COAL | Stack: 4/500"));
        assertTrue(out.contains("[actionbar Bob] +1 COAL | Stack: 5/500"));
        assertTrue(c.run("inv Bob").startsWith("0: 1 x spawner"));
        SpawnerData.Entry source = new SpawnerData().add(new BlockPos(0, 0, 0), SpawnerType.COAL, 3, 0, null);
        source.excessSpawners = 2;
        c.main.server.getPlayerByName("Alice").getInventory().add(SpawnerItems.packed(source));
        assertTrue(c.run("use Alice 2 64 0").contains("+3 COAL | Stack: 8/500"));
        assertEquals(2, c.entry(2, 64, 0).excessSpawners);
        config("stacking max_spawners 9");
        // Alice is still sneaking, so the whole stack of 2 is tried. 8 + 2 = 10 is over the limit
        // of 9, so the stack stays at 8 and she keeps both items.
        out = c.run("/fps give Alice coal 2", "use Alice 2 64 0");
        assertTrue(out.contains("[actionbar Alice] Spawner stack cannot accept this amount (limit: 9)."));
        assertEquals(8, c.entry(2, 64, 0).count);
        assertTrue(c.run("inv Alice").startsWith("0: 2 x spawner"));
    }

    @Test
    void redstoneTorchTogglesControlAndProductionWaitsForASignal() {
        place(1);
        // With the torch toggle on, 600 ticks produce nothing. Once powered, 600 ticks at 256 per
        // hour give 256 × 600 / 72000 ≈ 2.13, so 2 items.
        String out = c.run("item Alice redstone_torch", "use Alice 2 64 0", "tick 600");
        assertTrue(out.contains("[actionbar Alice] §cRedstone Control: On (Signal Required)"));
        assertEquals(0, c.entry(2, 64, 0).storedItemCount());
        c.run("power 2 64 0 on", "tick 600");
        assertEquals(2, c.entry(2, 64, 0).storedItemCount());
        assertTrue(c.run("use Alice 2 64 0").contains("[actionbar Alice] §aRedstone Control: Off"));
    }

    @Test
    void productionFollowsRateTimesCountAndPausesWhenOffOrUnloaded() throws Exception {
        place(2);
        // The use raises the stack to 2, so 300 ticks give 512 × 300 / 72000 ≈ 2.13, or 2 items.
        // Each setting in the loop pauses production for 1200 ticks before being restored, and the
        // count staying 2 shows the paused time is not made up later.
        c.run("use Alice 2 64 0", "tick 300");
        assertEquals(2, c.entry(2, 64, 0).storedItemCount());
        for (String off : new String[] {"production enabled false", "spawners.coal enabled false", "spawners.coal items_per_hour 0"}) {
            config(off);
            c.run("tick 1200");
            // For the two boolean settings false becomes true, and for items_per_hour the " 0"
            // becomes the default 256.
            config(off.replace("false", "true").replace(" 0", " 256"));
            assertEquals(2, c.entry(2, 64, 0).storedItemCount(), off);
        }
        // Moving 200 blocks away unloads the spawner. Back in range, even the 9600 left from the
        // first 300 ticks plus 512 × 20 stays under 72000, so the unchanged count shows the
        // unloaded time was not counted.
        c.run("tp Alice 200 64 0", "tick 1200", "tp Alice 0 64 0", "tick 20");
        assertEquals(2, c.entry(2, 64, 0).storedItemCount());
    }

    @Test
    void menuPagesControlsAndTakingItemsThenClosesOutOfReach() throws Exception {
        // At 360000 per hour two spawners make 720000 × 300 / 72000 = 3000 items. A rate of 0 then
        // holds that count fixed, and a stack limit of 1 moves one spawner to excess.
        config("spawners.coal items_per_hour 360000");
        place(2);
        c.run("use Alice 2 64 0", "tick 300");
        config("spawners.coal items_per_hour 0", "stacking max_spawners 1");
        String out = c.run("use Alice 2 64 0", "menu Alice");
        assertTrue(out.contains("[screen Alice] §bCoal #1 §8| §e×1 §8| §7Items: §f3000"));
        assertTrue(out.contains("47: 1 x paper \"§bProduction\" [Type: Coal, Spawners: 1, Each: 0/h"));
        // 3000 items fill ceil(3000 / 64) = 47 of the 10 × 45 = 450 slots.
        assertTrue(out.contains("49: 1 x book \"§bPage 1/10\" [Used Slots: 47/450]"));
        assertTrue(out.contains("50: 1 x ender_chest \"§dExcess Spawners: 1\""));
        assertTrue(out.contains("51: 1 x chest \"§aCollect All\""));
        out = c.run("click Alice 53", "menu Alice");
        // Page 2 starts at storage slot 45, so it holds 3000 − 45 × 64 = 120 items, shown as 64
        // and 56.
        assertTrue(out.contains("\n0: 64 x coal") && out.contains("\n1: 56 x coal") && out.contains("§bPage 2/10"));
        out = c.run("click Alice 1 quick", "click Alice 45", "click Alice 0", "click Alice 54", "click Alice 50", "click Alice 51", "tick 10");
        assertTrue(out.contains("[actionbar Alice] Collected 1 excess spawners."));
        // The 760 left equals 3000 − 2120 − 120, matching the 2120 collected and the 120 that were
        // on page 2.
        assertTrue(out.contains("[actionbar Alice] Collected 2120 items."));
        assertTrue(out.contains("[screen Alice] §bCoal #1 §8| §e×1 §8| §7Items: §f760"));
        // At 20 blocks away the player is out of reach, so the next tick closes the screen.
        assertTrue(c.run("tp Alice 20 64 0", "tick 1").contains("[screen Alice] closed"));
    }

    @Test
    void actionBarRotatesOverNearbySpawnersThePlayerMayAccess() throws Exception {
        // With owner_only on, Bob may not access Alice's spawners and gets no actionbar. Alice's
        // two entries alternate, and Coal #2, the one under redstone control, is marked [RS].
        config("protection owner_only true");
        place(2);
        String out = c.run("join Bob", "place Alice 4 64 0", "item Alice redstone_torch", "use Alice 4 64 0", "tick 80");
        assertTrue(out.contains("[actionbar Alice] §7[2/2] §bCoal #2 §e×1 §8| §7Stored Items: §f0 §c[RS]"));
        assertTrue(out.contains("[actionbar Alice] §7[1/2] §bCoal #1 §e×1 §8| §7Stored Items: §f0\n"));
        assertFalse(out.contains("[actionbar Bob]"));
    }

    @Test
    void breakingAnEmptySpawnerDropsOnePackedItemThatRestoresIt() throws Exception {
        config("protection owner_only true");
        place(4);
        c.run("join Bob", "join Carol op", "place Alice 4 64 0", "sneak Alice on", "use Alice 2 64 0", "sneak Alice off",
                "Alice /fps rename \"Coal #1\" Mine", "item Alice redstone_torch", "use Alice 2 64 0");
        // The sneaking use adds both remaining spawners (3), the rename and the torch set the name
        // and redstone mode, and owner_only makes the new spawner protected.
        String before = state(c.entry(2, 64, 0));
        assertEquals("3 0 0 Mine #1 true true " + alice(), before);
        assertTrue(c.run("break Bob 2 64 0").contains("[actionbar Bob] §cOnly the owner may break this spawner."));
        assertTrue(spawnerAt(2));
        // Bob is refused, but Carol as an op bypasses the owner check and the break drops one
        // packed item. Placed by Carol after owner_only is off, that item restores the same state,
        // owner and protection included.
        assertEquals("[drop] 1 x spawner at 2 64 0\n", c.run("break Carol 2 64 0", "tick 1"));
        config("protection owner_only false");
        c.run("pickup Carol", "place Carol 6 64 0");
        assertEquals(before, state(c.entry(6, 64, 0)));
    }

    @Test
    void aCreativeBreakDropsNoSpawnerItem() {
        c.run("join Alice creative", "/fps give Alice coal 1", "place Alice 2 64 0");
        // A creative break drops nothing, yet the entry is still removed.
        assertFalse(c.run("break Alice 2 64 0", "tick 1").contains("[drop]"));
        assertNull(c.entry(2, 64, 0));
    }

    @Test
    void explosionsSpareTrackedSpawnersOnlyWhenProtected() throws Exception {
        place(1);
        // The second spawner is a plain vanilla spawner item, so no entry tracks it. With
        // explosion protection on, the blast spares the tracked spawner and destroys the plain
        // one. With it off the tracked one goes too, and 20 ticks later it drops its one stored
        // coal and one spawner item.
        c.run("tick 300", "item Alice spawner", "place Alice 4 64 0");
        config("protection protect_from_explosions true");
        c.run("explode 3 64 0 3");
        assertTrue(spawnerAt(2));
        assertFalse(spawnerAt(4));
        config("protection protect_from_explosions false");
        c.run("explode 3 64 0 3");
        assertFalse(spawnerAt(2));
        assertEquals("[drop] 1 x coal at 2 64 0\n[drop] 1 x spawner at 2 64 0\n", c.run("tick 20"));
    }

    @Test
    void extractionPullsStoredItemsOnlyWhenAllowedAndNeverInserts() throws Exception {
        place(2);
        // Two spawners over 300 ticks store 2 coal. Extraction gets nothing while it is disabled
        // or while owner protection is on, and one item otherwise. The untracked spawner at 4 64 0
        // has no item handler, and inserting through the capability is refused, so 1 item stays
        // stored.
        c.run("use Alice 2 64 0", "tick 300", "item Alice spawner", "place Alice 4 64 0");
        config("automation extraction_enabled false");
        assertEquals("Extracted 0\n", c.run("extract 2 64 0 0 1"));
        config("automation extraction_enabled true");
        c.run("Alice /fps protect \"Coal #1\" on", "Alice /fps protect \"Coal #1\" on confirm");
        assertEquals("Extracted 0\n", c.run("extract 2 64 0 0 1"));
        c.run("Alice /fps protect \"Coal #1\" off", "Alice /fps protect \"Coal #1\" off confirm");
        assertEquals("Extracted 1 x coal\n", c.run("extract 2 64 0 0 1"));
        assertEquals("No item handler at 4, 64, 0\n", c.run("extract 4 64 0 0 1"));
        assertEquals(0, Capabilities.Item.BLOCK.getCapability(c.overworld(), new BlockPos(2, 64, 0), null)
                .insert(0, ItemResource.of(new ItemStack(Items.COAL)), 1, null));
        assertEquals(1, c.entry(2, 64, 0).storedItemCount());
    }

    @Test
    void spawnersComeBackAfterARestartWithSurplusOverTheNewLimitInExcess() throws Exception {
        config("protection owner_only true");
        place(4);
        // The sneaking use makes the stack 4, and 300 ticks give 4 × 256 × 300 / 72000 ≈ 4.27, so
        // 4 items. Lowering the limit to 3 on reload moves one spawner to excess straight away,
        // while turning owner_only off leaves the saved protection on. After a restart with a
        // limit of 2, the saved 3 active become 2 active and 2 excess, and every other field is
        // kept.
        c.run("sneak Alice on", "use Alice 2 64 0", "sneak Alice off", "tick 300", "Alice /fps rename \"Coal #1\" Mine",
                "item Alice redstone_torch", "use Alice 2 64 0");
        config("stacking max_spawners 3", "protection owner_only false");
        String alice = alice();
        assertEquals("3 1 4 Mine #1 true true " + alice, state(c.entry(2, 64, 0)));
        c.run("stop");
        config("stacking max_spawners 2");
        c.start();
        assertEquals("2 2 4 Mine #1 true true " + alice, state(c.entry(2, 64, 0)));
    }
}
