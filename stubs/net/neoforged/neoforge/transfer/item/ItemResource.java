// Stand-in for NeoForge's ItemResource: an item with its components, without a count.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);
    private final ItemStack template;

    private ItemResource(ItemStack template) {
        this.template = template;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public boolean isEmpty() { return template.isEmpty(); }
    public boolean matches(ItemStack stack) { return !isEmpty() && ItemStack.isSameItemSameComponents(template, stack); }
    public ItemStack toStack(int count) { return template.copyWithCount(count); }
}
