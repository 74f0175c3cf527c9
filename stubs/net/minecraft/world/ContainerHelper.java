// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: each stack is saved as slot, item id and count.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    public static void saveAllItems(TagValueOutput output, NonNullList<ItemStack> items) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            tag.putInt("Slot", slot);
            // Data components are not saved, so names and custom data are lost on reload, whereas
            // Minecraft saves each stack with its components.
            tag.putString("id", stack.getItem().id());
            tag.putInt("count", stack.getCount());
            list.add(tag);
        }
        output.buildResult().put("Items", list);
    }

    public static void loadAllItems(TagValueInput input, NonNullList<ItemStack> items) {
        ListTag list = input.tag().getListOrEmpty("Items");
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.getCompoundOrEmpty(index);
            int slot = tag.getIntOr("Slot", -1);
            Item item = Items.byId(tag.getStringOr("id", ""));
            if (slot >= 0 && slot < items.size() && item != null) items.set(slot, new ItemStack(item, tag.getIntOr("count", 1)));
        }
    }
}
