package de.lanlebex.fps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    Path folder;

    @Test
    void helpPrintsTheUsageLine() {
        assertEquals("[console] /fps list [page] | /fps protect <name> <on|off> [confirm] | /fps rename <name> <new-name> | /fps give (OP)\n",
                new Console(folder).run("/fps help"));
    }
}
