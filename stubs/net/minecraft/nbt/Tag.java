// Stand-in for Minecraft's net.minecraft.nbt.Tag, written for this mod's calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    static Tag read(byte id, DataInput in) throws IOException {
        return switch (id) {
            case 1 -> new ByteTag(in.readByte());
            case 2 -> new ShortTag(in.readShort());
            case 3 -> new IntTag(in.readInt());
            case 4 -> new LongTag(in.readLong());
            case 8 -> new StringTag(in.readUTF());
            case 9 -> ListTag.load(in);
            case 10 -> CompoundTag.load(in);
            case 11 -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield new IntArrayTag(a);
            }
            // Float, double, byte array and long array ids, which the game reads, throw here.
            default -> throw new IOException("Unsupported tag id " + id);
        };
    }
}
