package de.lanlebex.fps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;

/** Drives the stand-in server with console lines, as a user would, and returns what it printed. */
final class Console {
    private final Path folder;
    private ByteArrayOutputStream output;
    Main main;

    Console(Path folder) {
        this.folder = folder;
        start();
    }

    /** Starts the server on the folder, which keeps the config and world of an earlier start. */
    void start() {
        output = new ByteArrayOutputStream();
        try {
            main = new Main(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the lines and returns the output they printed. */
    String run(String... lines) {
        int start = output.size();
        try {
            for (String line : lines) main.line(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] bytes = output.toByteArray();
        return new String(Arrays.copyOfRange(bytes, start, bytes.length), StandardCharsets.UTF_8);
    }

    ServerLevel overworld() {
        return main.server.getLevel("overworld");
    }

    SpawnerData.Entry entry(int x, int y, int z) {
        return SpawnerData.of(overworld()).get(new net.minecraft.core.BlockPos(x, y, z));
    }
}
