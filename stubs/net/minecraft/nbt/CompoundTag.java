// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag, written for this mod's calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Getters give the value only when the stored tag has exactly the matching type, and otherwise the
 * default. In the game, a numeric tag of another type is converted instead, for example a byte
 * read with getIntOr.
 */
public class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public Tag encode(CompoundTag value) { return value; }
        public Optional<CompoundTag> decode(Tag tag) { return tag instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    };

    /**
     * Keys keep insertion order here, so write and toString follow the order of the puts; the
     * game's compound uses a hash map with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void putString(String key, String value) { put(key, new StringTag(value)); }
    public void putInt(String key, int value) { put(key, new IntTag(value)); }
    public void putLong(String key, long value) { put(key, new LongTag(value)); }
    public void putShort(String key, short value) { put(key, new ShortTag(value)); }
    public void putBoolean(String key, boolean value) { put(key, new ByteTag((byte) (value ? 1 : 0))); }

    public short getShortOr(String key, short def) { return get(key) instanceof ShortTag t ? t.value() : def; }
    public int getIntOr(String key, int def) { return get(key) instanceof IntTag t ? t.value() : def; }
    public long getLongOr(String key, long def) { return get(key) instanceof LongTag t ? t.value() : def; }
    public boolean getBooleanOr(String key, boolean def) { return get(key) instanceof ByteTag t ? t.value() != 0 : def; }
    public String getStringOr(String key, String def) { return get(key) instanceof StringTag t ? t.value() : def; }
    public CompoundTag getCompoundOrEmpty(String key) { return get(key) instanceof CompoundTag t ? t : new CompoundTag(); }
    public ListTag getListOrEmpty(String key) { return get(key) instanceof ListTag t ? t : new ListTag(); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Set<String> keySet() { return tags.keySet(); }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((key, value) -> {
            if (value instanceof CompoundTag c && get(key) instanceof CompoundTag mine) mine.merge(c);
            else put(key, value.copy());
        });
        return this;
    }

    public <T> void store(String key, Codec<T> codec, T value) { put(key, codec.encode(value)); }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = get(key);
        return tag == null ? Optional.empty() : codec.decode(tag);
    }

    public byte getId() { return 10; }

    public CompoundTag copy() {
        CompoundTag t = new CompoundTag();
        tags.forEach((k, v) -> t.put(k, v.copy()));
        return t;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    static CompoundTag load(DataInput in) throws IOException {
        CompoundTag t = new CompoundTag();
        for (byte id; (id = in.readByte()) != 0; ) t.put(in.readUTF(), Tag.read(id, in));
        return t;
    }

    public boolean equals(Object o) { return o instanceof CompoundTag t && tags.equals(t.tags); }
    public int hashCode() { return tags.hashCode(); }

    public String toString() {
        return tags.entrySet().stream()
                .map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : StringTag.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
