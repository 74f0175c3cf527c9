// Stand-in for Minecraft's net.minecraft.nbt.StringTag, written for this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public byte getId() { return 8; }
    public Tag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    public String toString() { return quote(value); }

    static String quote(String s) {
        // Always uses double quotes; the game may pick single ones.
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
