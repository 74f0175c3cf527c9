// Stand-in for Minecraft's net.minecraft.nbt.ShortTag, written for this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements Tag {
    public byte getId() { return 2; }
    public Tag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeShort(value); }
    public String toString() { return value + "s"; }
}
