// Stand-in for Minecraft's net.minecraft.core.UUIDUtil, written for this mod's calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = new Codec<>() {
        public Tag encode(UUID u) {
            long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
            return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
        }

        public Optional<UUID> decode(Tag tag) {
            if (!(tag instanceof IntArrayTag(int[] a)) || a.length != 4) return Optional.empty();
            return Optional.of(new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
        }
    };

    private UUIDUtil() {}
}
