// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the overworld, the nether, the players and the clock.
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer {
    public final List<ServerPlayer> players = new ArrayList<>();
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PrintStream out;
    private long gameTime;

    public MinecraftServer(Path worldFolder, PrintStream out) {
        this.out = out;
        // Only these two dimensions exist here; the game also has the end, so a lookup of it gives
        // null.
        for (String name : new String[] {"overworld", "the_nether"}) {
            levels.put(name, new ServerLevel(this, name, worldFolder.resolve(name)));
        }
    }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel getLevel(String name) { return levels.get(name); }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getName().getString().equals(name)).findFirst().orElse(null);
    }

    /** One line of the stand-in server's output. */
    public void print(String line) {
        out.println(line);
    }
}
