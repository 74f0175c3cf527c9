/*
 * Checks the TOML file config/fps-common.toml that a start writes and reads. It covers the
 * complete default file with comments and ranges, edits picked up at the next start or after the
 * reload console line, and out-of-range values replaced by their defaults. Tests drive the server
 * through Console and change the file between runs, either wholesale with write or by string
 * replacement on the generated text.
 */
package de.lanlebex.fps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path folder;

    /** Writes the config file as a user would, before a start or a reload; keys left out get defaults. */
    static void write(Path folder, String toml) throws IOException {
        // Creates the config directory first, so the write also works on a fresh folder before any
        // start.
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/fps-common.toml"), toml);
    }

    @Test
    void firstStartWritesEverySectionKeyAndComment() throws IOException {
        new Console(folder);
        // A backslash at a line end joins the next line, so each long comment stays on one line as
        // it does in the file.
        String expected = """
                #Production settings are controlled by the server or singleplayer host.
                [production]
                #Pause all resource production without removing spawners or stored items.
                enabled = true

                [storage]
                #45 slots per page. Existing occupied pages remain accessible after reducing this limit. \
                Production pauses until all slots beyond the limit are empty.
                # Range: 1 ~ 100
                max_pages = 10
                #Warn before breaking a spawner with stored items, including in creative mode. \
                Repeat within 10 seconds to break it and drop its contents.
                prevent_breaking_when_not_empty = true

                [stacking]
                enabled = true
                #Maximum active spawners per block. Excess from larger stacks is saved separately \
                and can be collected using the Ender Chest button.
                # Range: 1 ~ 20000
                max_spawners = 500

                [redstone]
                #Allow right-clicking with a redstone torch to change control mode.
                allow_toggle = true
                #New spawners require a signal when true. Packed and existing spawners retain their saved mode.
                enabled_by_default = false

                [automation]
                #Allow item transport systems to extract stored resources. Manual collection remains available.
                extraction_enabled = true

                [protection]
                #Default owner protection for new spawners. Owners can override it with /fps protect <name> on|off.
                owner_only = false
                #Operators with permission level 2 may bypass owner checks. Filled-storage protection still applies.
                operators_bypass_owner_checks = true
                #Protect FPS blocks from explosions that use the standard NeoForge explosion event, \
                including TNT and creepers.
                protect_from_explosions = false

                #Nearby actionbar display settings.
                [display]
                enabled = true
                # Range: 1 ~ 64
                range = 8
                # Range: 20 ~ 200
                refresh_ticks = 40
                #Switch to the next nearby spawner after this many ticks. 40 ticks equals two seconds at 20 TPS.
                # Range: 20 ~ 1200
                rotation_ticks = 40
                show_stored_items = true
                show_redstone_state = true

                [interface]
                #Title refresh interval in game ticks. Updates wait until no item is held on the cursor.
                # Range: 5 ~ 200
                title_refresh_ticks = 10
                collect_all_enabled = true

                [commands]
                # Range: 1 ~ 30
                list_page_size = 8
                #Time allowed to repeat a protection command with confirm. A confirmation is bound to \
                the same owner, spawner, name and requested setting.
                # Range: 10 ~ 300
                protection_confirmation_seconds = 60

                #Disabled types cannot be given, placed or stacked. Existing storage remains accessible.
                [spawners]
                """;
        // Holds pairs of type and default items_per_hour. The loop steps by two and appends one
        // [spawners.<type>] section per pair, in this order, after the [spawners] header.
        String[] rates = {"coal", "256", "copper", "384", "iron", "96", "gold", "48", "diamond", "12"};
        for (int i = 0; i < rates.length; i += 2) {
            expected += "\n[spawners." + rates[i] + "]\nenabled = true\n#Items produced per hour by one spawner"
                    + " at 20 TPS. Zero pauses production.\n# Range: 0 ~ 1000000\nitems_per_hour = " + rates[i + 1] + "\n";
        }
        // Tabs are removed because the written file indents nested keys with tabs, which the
        // expected text leaves out.
        assertEquals(expected, Files.readString(folder.resolve("config/fps-common.toml")).replace("\t", ""));
    }

    @Test
    void editedValueTakesEffectAtNextStartAndAfterReload() throws IOException {
        Path file = folder.resolve("config/fps-common.toml");
        Console c = new Console(folder);
        c.run("stop");
        // Editing between stop and start shows the value is read at start. The match includes the
        // end of the "coal]" header and the tabs, so only the coal section's enabled key changes.
        Files.writeString(file, Files.readString(file).replace("coal]\n\t\tenabled = true", "coal]\n\t\tenabled = false"));
        c.start();
        String out = c.run("join Alice", "/fps give Alice coal 1");
        assertTrue(out.contains("[console] This spawner type is disabled in the server config."));
        // The first replace turns coal back on, since it is the only "enabled = false", and the
        // second turns iron off. The reload line then applies both without a restart.
        Files.writeString(file, Files.readString(file).replace("enabled = false", "enabled = true")
                .replace("iron]\n\t\tenabled = true", "iron]\n\t\tenabled = false"));
        out = c.run("reload", "/fps give Alice coal 1", "/fps give Alice iron 1");
        assertTrue(out.contains("[console] Gave 1 coal spawners to Alice\n"
                + "[console] This spawner type is disabled in the server config."));
    }

    @Test
    void outOfRangeValueFallsBackToItsDefault() throws IOException {
        // 30 lies inside the allowed 10 to 300 and is used as written. 5 is below the minimum, so
        // after reload the default 60 applies and the file is rewritten with 60.
        write(folder, "[commands]\nprotection_confirmation_seconds = 30\n");
        Console c = new Console(folder);
        c.run("join Alice", "/fps give Alice coal 1", "place Alice 2 64 0");
        assertTrue(c.run("Alice /fps protect \"Coal #1\" on").contains("Confirm within 30 seconds"));
        write(folder, "[commands]\nprotection_confirmation_seconds = 5\n");
        assertTrue(c.run("reload", "Alice /fps protect \"Coal #1\" on").contains("Confirm within 60 seconds"));
        assertTrue(Files.readString(folder.resolve("config/fps-common.toml")).contains("protection_confirmation_seconds = 60"));
    }
}
