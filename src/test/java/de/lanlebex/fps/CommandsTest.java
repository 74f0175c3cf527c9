/*
 * Exercises the /fps commands end to end by feeding console lines through Console and matching the
 * printed chat, actionbar, console and drop lines. Most tests build players and spawners with the
 * place and threeSpawners helpers, run commands, then check both the output text and the spawner
 * entries read back by position. Pending protection confirmations live in ProtectionConfirmations,
 * whose static methods some tests call directly with chosen nanosecond times. Each test starts a
 * new server on its own temporary folder, so config and world begin empty.
 */
package de.lanlebex.fps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    Path folder;

    /**
     * The message is completed by the quoted name, the requested state and " first.", as in ...
     * protect "Coal #1" on first.
     */
    private static final String NO_CONFIRMATION = "No matching confirmation, or the request expired. Run /fps protect ";
    private static final String AMBIGUOUS = "That name is ambiguous. Rename the nearest matching spawner to a unique name first.";

    /** Gives the (joined) player one spawner of the type and places it at the position. */
    private static String place(Console c, String who, String type, String at) {
        // Returns the give output followed by the place output. Placing happens in whichever
        // dimension the player is in, which is why threeSpawners teleports Alice to the nether
        // before placing iron.
        return c.run("/fps give " + who + " " + type + " 1", "place " + who + " " + at);
    }

    /** Alice: coal at 2 64 0, iron in the nether at 3 70 -1; Bob: gold at 4 64 0; Olga is an op. */
    private Console threeSpawners() {
        // Each owner's first spawner of a type is #1, so Alice gets Coal #1 and Iron #1 and Bob
        // gets Gold #1.
        Console c = new Console(folder);
        c.run("join Alice", "join Bob", "join Olga op");
        place(c, "Alice", "coal", "2 64 0");
        place(c, "Bob", "gold", "4 64 0");
        c.run("tp Alice 0 64 0 the_nether");
        place(c, "Alice", "iron", "3 70 -1");
        return c;
    }

    /**
     * split reads text as a regular expression, and the limit -1 keeps trailing empty pieces, so n
     * matches give n + 1 pieces; "x-y-" split on "-" gives three pieces, so 2.
     */
    private static int count(String out, String text) {
        return out.split(text, -1).length - 1;
    }

    @Test
    void helpPrintsTheUsageLine() {
        assertEquals("[console] /fps list [page] | /fps protect <name> <on|off> [confirm] | /fps rename <name> <new-name> | /fps give (OP)\n",
                new Console(folder).run("/fps help"));
    }

    @Test
    void startRegistersConfigListenersCommandsAndCapability() {
        Console c = new Console(folder);
        assertTrue(Files.exists(folder.resolve("config/fps-common.toml")));
        c.run("join Alice");
        // 300 ticks at 256 per hour make 256 × 300 / 72000 ≈ 1.07, so one coal is stored and the
        // extract line takes it, which is why the list then shows Stored: 0.
        String out = place(c, "Alice", "coal", "2 64 0") + c.run("tick 300", "extract 2 64 0 0 1", "Alice /fps list");
        assertTrue(out.contains("[console] Gave 1 coal spawners to Alice"));
        assertTrue(out.contains("[actionbar Alice] §bCoal #1 §e×1 §8| §7Stored Items: §f0"));
        assertTrue(out.contains("Extracted 1 x coal"));
        assertTrue(out.contains("[chat Alice] §bCoal #1 §ex1 §7| Type: Coal | Stored: 0 | Producing"));
    }

    @Test
    void giveHandsOutStacksOf64ToModeratorsAndTheConsoleOnly() {
        // 130 coal arrive as stacks of 64, 64 and 2, so Olga's iron lands in slot 3 and no slot 4
        // exists. Alice, who is not an op, gets the generic command error, and emerald is not a
        // type.
        String out = new Console(folder).run("join Alice", "join Olga op", "/fps give Alice coal 130",
                "Olga /fps give Alice iron 1", "Alice /fps give Alice coal 1", "/fps give Alice emerald 1", "inv Alice");
        assertTrue(out.contains("[console] Gave 130 coal spawners to Alice"));
        assertTrue(out.contains("[chat Olga] Gave 1 iron spawners to Alice"));
        assertTrue(out.contains("[chat Alice] Incorrect argument for command"));
        assertTrue(out.contains("[console] Invalid type. Use coal, copper, iron, gold, diamond"));
        assertTrue(out.contains("0: 64 x spawner \"§bCOAL") && out.contains("1: 64 x spawner \"§bCOAL")
                && out.contains("2: 2 x spawner \"§bCOAL") && out.contains("3: 1 x spawner \"§bIRON"));
        assertFalse(out.contains("4: "));
    }

    @Test
    void giveDropsWhatDoesNotFitIntoAFullInventory() {
        // 2240 stone is 35 stacks of 64. Of the 80 spawners given, the two drop lines account for
        // 16, and the other 64 end up as one full stack in slot 35.
        String out = new Console(folder).run("join Alice", "item Alice stone 2240", "/fps give Alice coal 10",
                "/fps give Alice coal 70", "inv Alice");
        assertTrue(out.contains("[drop] 10 x spawner at 0 64 0\n[drop] 6 x spawner at 0 64 0\n"));
        assertTrue(out.contains("35: 64 x spawner"));
    }

    @Test
    void listShowsTheOwnSpawnersWithStatusDimensionPositionAndProduction() {
        // With one spawner each, the production figures equal the coal and iron rates of 256 and
        // 96 per hour.
        String out = threeSpawners().run("Alice /fps list", "Bob /fps list");
        assertTrue(out.contains("[chat Alice] §bFPS Your Spawners §7| Page 1/1 | Total: 2\n"
                + "[chat Alice] §bCoal #1 §ex1 §7| Type: Coal | Stored: 0 | Producing | Protection: Off\n"
                + "[chat Alice] §8minecraft:overworld 2, 64, 0 | Production: 256/hour\n"
                + "[chat Alice] §bIron #1 §ex1 §7| Type: Iron | Stored: 0 | Producing | Protection: Off\n"
                + "[chat Alice] §8minecraft:the_nether 3, 70, -1 | Production: 96/hour\n"));
        assertTrue(out.contains("[chat Bob] §bFPS Your Spawners §7| Page 1/1 | Total: 1\n[chat Bob] §bGold #1"));
    }

    @Test
    void adminListShowsEverySpawnerToModeratorsOnly() {
        // Olga, an op, sees all three spawners of both owners across dimensions, while Bob gets
        // the generic command error because the admin branch is not open to him.
        String out = threeSpawners().run("Olga /fps admin list", "Bob /fps admin list");
        assertTrue(out.contains("[chat Olga] §bFPS All Spawners §7| Page 1/1 | Total: 3"));
        assertTrue(out.contains("[chat Olga] §8minecraft:the_nether 3, 70, -1 | Production: 96/hour"));
        assertTrue(out.contains("[chat Olga] §bGold #1 §ex1"));
        assertTrue(out.contains("[chat Bob] Incorrect argument for command"));
    }

    @Test
    void protectShowsRequestsConfirmsAndThenLocksOthersOut() {
        Console c = new Console(folder);
        c.run("join Alice", "join Bob");
        place(c, "Alice", "coal", "2 64 0");
        // The bare protect only reports the state, "on" asks for confirmation and "on confirm"
        // switches it. After 300 ticks one coal is stored, and Bob's use, his break and the
        // extraction all fail while protection is on, so the stored count stays 1.
        String out = c.run("Alice /fps protect \"Coal #1\"", "Alice /fps protect \"Coal #1\" on",
                "Alice /fps protect \"Coal #1\" on confirm", "tick 300", "use Bob 2 64 0", "break Bob 2 64 0",
                "extract 2 64 0 0 1", "Alice /fps protect \"Coal #1\" on");
        assertTrue(out.contains("[chat Alice] Owner Protection: Off | Coal #1\n"
                + "[chat Alice] Confirm within 60 seconds: /fps protect \"Coal #1\" on confirm\n"
                + "[chat Alice] Owner Protection: On | Coal #1\n"));
        assertTrue(out.contains("[actionbar Bob] §cOnly the owner may use this spawner.\n"
                + "[actionbar Bob] §cOnly the owner may break this spawner.\nExtracted 0\n"));
        assertTrue(out.contains("[chat Alice] Owner Protection is already On | Coal #1"));
        assertFalse(out.contains("[screen Bob]"));
        assertEquals(1, c.entry(2, 64, 0).storedItemCount());
    }

    @Test
    void renameTakesQuotedUniqueNamesOf1To40CharactersOrAUniqueNumber() {
        Console c = new Console(folder);
        c.run("join Alice");
        place(c, "Alice", "coal", "2 64 0");
        place(c, "Alice", "coal", "4 64 0");
        // Names match case-insensitively: "my coal spawner" finds the renamed first spawner, a
        // case-only change of its own name is allowed, and "SECOND ONE" clashes with "Second one".
        // A blank name and 41 characters fail the length rule. 40 y's between spaces pass because
        // the spaces are trimmed, so exactly two length errors appear.
        String out = c.run("Alice /fps rename \"Coal #1\" \"My Coal Spawner\"", "Alice /fps rename 2 \"Second one\"",
                "Alice /fps rename \"my coal spawner\" \"My COAL Spawner\"",
                "Alice /fps rename \"my coal spawner\" \"SECOND ONE\"", "Alice /fps rename \"Second one\" \"  \"",
                "Alice /fps rename \"Second one\" \"" + "x".repeat(41) + "\"",
                "Alice /fps rename \"Second one\" \" " + "y".repeat(40) + " \"");
        assertTrue(out.contains("[chat Alice] Spawner renamed to My Coal Spawner\n[chat Alice] Spawner renamed to Second one\n"
                + "[chat Alice] Spawner renamed to My COAL Spawner\n"
                + "[chat Alice] You already have a spawner with that name. Choose a unique name.\n"));
        assertEquals(2, count(out, "Name must contain 1 to 40 characters."));
        assertEquals("My COAL Spawner", c.entry(2, 64, 0).name);
        assertEquals("y".repeat(40), c.entry(4, 64, 0).name);
    }

    @Test
    void suggestListsEnabledTypesAndTheOwnQuotedNames() throws IOException {
        ConfigTest.write(folder, "[spawners.iron]\nenabled = false\n");
        Console c = new Console(folder);
        c.run("join Alice", "join Bob", "join Olga op");
        place(c, "Alice", "coal", "2 64 0");
        place(c, "Alice", "coal", "4 64 0");
        place(c, "Bob", "gold", "6 64 0");
        // The escaped quotes make the name My "Best" Coal, and suggestions quote names and escape
        // inner quotes the same way.
        c.run("Alice /fps rename 2 \"My \\\"Best\\\" Coal\"");
        // Iron is disabled in the config, so it is left out of the type list, and Alice, not an
        // op, gets no suggestions for give.
        assertEquals("coal\ncopper\ngold\ndiamond\n", c.run("suggest Olga /fps give Bob "));
        assertEquals("", c.run("suggest Alice /fps give Bob "));
        assertEquals("\"Coal #1\"\n\"My \\\"Best\\\" Coal\"\n", c.run("suggest Alice /fps protect "));
        // The typed prefix "my matches case-insensitively, and only Alice's own names are offered,
        // never Bob's Gold #1.
        assertEquals("\"My \\\"Best\\\" Coal\"\n", c.run("suggest Alice /fps rename \"my"));
    }

    @Test
    void leavingOrStoppingDropsAPendingConfirmation() {
        Console c = new Console(folder);
        c.run("join Alice");
        place(c, "Alice", "coal", "2 64 0");
        // The request made before leaving is gone after rejoining, so the confirm finds no match.
        String out = c.run("Alice /fps protect \"Coal #1\" on", "leave Alice", "join Alice",
                "Alice /fps protect \"Coal #1\" on confirm");
        assertTrue(out.contains("[chat Alice] " + NO_CONFIRMATION + "\"Coal #1\" on first."));
        SpawnerData.Entry entry = c.entry(2, 64, 0);
        // Stopping must clear pending requests as well: the request made just before stop cannot
        // be confirmed afterwards, even by a direct call with the current time.
        c.run("Alice /fps protect \"Coal #1\" on", "stop");
        assertFalse(ProtectionConfirmations.confirm(entry.owner, entry, true, System.nanoTime()));
    }

    @Test
    void duplicateNamesSelectOnlyAStrictlyNearestSpawnerAndSharedNumbersNone() {
        Console c = new Console(folder);
        c.run("join Alice");
        place(c, "Alice", "coal", "3 64 0");
        c.run("Alice /fps rename \"Coal #1\" \"Iron #2\"");
        place(c, "Alice", "iron", "0 70 0");
        place(c, "Alice", "iron", "-3 64 0");
        // Number 1 is held by both the renamed coal and Iron #1, so renaming by number is refused.
        // "Iron #2" names both the coal at 3 64 0 and the iron at -3 64 0, which tie in distance
        // from where Alice stands, so the first rename is ambiguous. At 1 64 0 the coal is
        // strictly nearest (2 blocks against 4) and the rename succeeds, while protect still
        // refuses the duplicate name, which gives the second ambiguous message.
        String out = c.run("Alice /fps rename 1 Near", "Alice /fps rename \"Iron #2\" Near", "tp Alice 1 64 0",
                "Alice /fps protect \"Iron #2\" on", "Alice /fps rename \"iron #2\" Near");
        assertTrue(out.contains("[chat Alice] That number is shared by several spawners. Use the full name from /fps list.\n"));
        assertEquals(2, count(out, AMBIGUOUS));
        assertEquals("Near", c.entry(3, 64, 0).name);
        assertEquals("Iron #2", c.entry(-3, 64, 0).displayName());
    }

    @Test
    void confirmFailsForAnotherStateARenameSinceTheRequestOrNoRequest() {
        Console c = new Console(folder);
        c.run("join Alice");
        place(c, "Alice", "coal", "2 64 0");
        // Confirming "off" against an "on" request fails and uses up that request, so the next "on
        // confirm" fails too. A request for a missing name in between leaves the sixth command
        // without a match as well, which gives the two "on first" lines. A rename after a request
        // breaks the binding, so confirming under the new name fails and protection stays off.
        String out = c.run("Alice /fps protect \"Coal #1\" on", "Alice /fps protect \"Coal #1\" off confirm",
                "Alice /fps protect \"Coal #1\" on confirm", "Alice /fps protect \"Coal #1\" on", "Alice /fps protect Missing on",
                "Alice /fps protect \"Coal #1\" on confirm", "Alice /fps protect \"Coal #1\" on",
                "Alice /fps rename \"Coal #1\" Renamed", "Alice /fps protect Renamed on confirm");
        assertTrue(out.contains(NO_CONFIRMATION + "\"Coal #1\" off first.\n[chat Alice] "
                + NO_CONFIRMATION + "\"Coal #1\" on first.\n"));
        assertEquals(2, count(out, "\"Coal #1\" on first."));
        assertTrue(out.contains(NO_CONFIRMATION + "\"Renamed\" on first."));
        assertFalse(c.entry(2, 64, 0).ownerProtected);
    }

    @Test
    void confirmationExpiresAfterTheConfiguredSecondsOrWhenTheStateChanged() throws IOException {
        ConfigTest.write(folder, "[commands]\nprotection_confirmation_seconds = 10\n");
        Console c = new Console(folder);
        c.run("join Alice");
        place(c, "Alice", "coal", "2 64 0");
        SpawnerData.Entry e = c.entry(2, 64, 0);
        long timeout = 10_000_000_000L;
        // Times are in nanoseconds and the timeout is 10 s. A request 10 ns below Long.MAX_VALUE
        // still confirms at Long.MAX_VALUE, so the elapsed check holds at the top of the long
        // range. A confirm exactly 10 s after a request succeeds, and one a nanosecond later
        // fails.
        assertTrue(ProtectionConfirmations.request(e.owner, e, true, Long.MAX_VALUE - 10));
        assertTrue(ProtectionConfirmations.confirm(e.owner, e, true, Long.MAX_VALUE));
        ProtectionConfirmations.request(e.owner, e, false, 0);
        assertTrue(ProtectionConfirmations.confirm(e.owner, e, false, timeout));
        ProtectionConfirmations.request(e.owner, e, true, 0);
        assertFalse(ProtectionConfirmations.confirm(e.owner, e, true, timeout + 1));
        ProtectionConfirmations.request(e.owner, e, true, 0);
        // Giving the spawner the requested state before confirming makes the request stale, so
        // confirm returns false.
        e.ownerProtected = true;
        assertFalse(ProtectionConfirmations.confirm(e.owner, e, true, 1));
    }

    @Test
    void listPagesFollowTheConfiguredSizeAndRefusePagesPastTheEnd() throws IOException {
        ConfigTest.write(folder, "[commands]\nlist_page_size = 1\n");
        Console c = new Console(folder);
        c.run("join Alice", "join Bob");
        place(c, "Alice", "coal", "2 64 0");
        place(c, "Alice", "iron", "4 64 0");
        // With one spawner per page Alice has two pages, so page 2 holds only Iron #1. Page 3 is
        // refused both for her and for the console's admin list, which also counts two spawners.
        // Bob, who has none, still gets page 1 of 1.
        String out = c.run("Alice /fps list 2", "Alice /fps list 3", "/fps admin list 3", "Bob /fps list");
        assertTrue(out.startsWith("[chat Alice] §bFPS Your Spawners §7| Page 2/2 | Total: 2\n[chat Alice] §bIron #1"));
        assertFalse(out.contains("Coal #1"));
        assertTrue(out.contains("[chat Alice] Page must be between 1 and 2.\n[console] Page must be between 1 and 2.\n"));
        assertTrue(out.contains("[chat Bob] §bFPS Your Spawners §7| Page 1/1 | Total: 0"));
    }

    @Test
    void consoleIsRefusedPlayerOnlyCommandsButListsAll() {
        // list, protect and rename need a player and are refused three times, while admin list
        // works from the console.
        assertEquals("[console] A player is required to run this command here\n".repeat(3)
                        + "[console] §bFPS All Spawners §7| Page 1/1 | Total: 0\n",
                new Console(folder).run("/fps list", "/fps protect x on", "/fps rename x y", "/fps admin list"));
    }
}
