// Stand-in for Minecraft's net.minecraft.core.NonNullList, written for this mod's calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;

    private NonNullList(List<E> items) {
        this.items = items;
    }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)));
    }

    @Override public E get(int index) { return items.get(index); }
    /**
     * Null is accepted here and as a withSize fill, whereas Minecraft's NonNullList rejects both.
     */
    @Override public E set(int index, E value) { return items.set(index, value); }
    @Override public int size() { return items.size(); }
}
