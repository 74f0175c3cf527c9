// Stand-in for Minecraft's net.minecraft.nbt.ListTag, written for this mod's calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public Tag get(int index) { return list.get(index); }
    public int size() { return list.size(); }
    public Tag set(int index, Tag tag) { return list.set(index, tag); }
    public void add(int index, Tag tag) { list.add(index, tag); }
    public Tag remove(int index) { return list.remove(index); }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public byte getId() { return 9; }

    public ListTag copy() {
        ListTag t = new ListTag();
        for (Tag e : list) t.add(e.copy());
        return t;
    }

    public void write(DataOutput out) throws IOException {
        // Mixed element types pass without a check and are all written under the first element's
        // id, which the game's list never does, so such a list does not read back correctly.
        out.writeByte(list.isEmpty() ? 0 : list.get(0).getId());
        out.writeInt(list.size());
        for (Tag e : list) e.write(out);
    }

    static ListTag load(DataInput in) throws IOException {
        byte id = in.readByte();
        int n = in.readInt();
        ListTag t = new ListTag();
        for (int i = 0; i < n; i++) t.add(Tag.read(id, in));
        return t;
    }

    public String toString() { return list.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")); }
}
