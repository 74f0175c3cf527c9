// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec, simplified to NBT for this mod's calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Tag encode(A value);

    /**
     * Failure gives an empty Optional here, not the real Codec's DataResult with an error message.
     */
    Optional<A> decode(Tag tag);

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public Tag encode(B value) { return self.encode(from.apply(value)); }
            public Optional<B> decode(Tag tag) { return self.decode(tag).map(to); }
        };
    }
}
