// Stand-in for Minecraft's net.minecraft.nbt.IntTag, written for this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    public byte getId() { return 3; }
    public Tag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeInt(value); }
    public String toString() { return value + ""; }
}
