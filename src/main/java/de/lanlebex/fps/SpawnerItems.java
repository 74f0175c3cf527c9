/*
 * Builds and reads vanilla spawner item stacks whose CUSTOM_DATA holds the spawner kind and count
 * and, for packed items, an entry's saved settings: owner, name, number, protection, redstone and
 * excess spawners. create builds the base stack. packed adds an entry's settings on top of it, and
 * dropUnpacked splits an entry into stacks of single-count items. restore, kind, count, excess and
 * hasSavedNumber read the tags back. Stacks that carry a count above 1, excess spawners, an owner,
 * a name or enabled redstone get a maximum stack size of 1, so they do not merge with other
 * spawners.
 */
package de.lanlebex.fps;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A Frit spawner is represented by a normal vanilla spawner. The custom item
 * data stores its type, count and the saved settings of its {@link SpawnerData} entry.
 */
public final class SpawnerItems {
    public static final String KIND = "fps_kind";
    public static final String COUNT = "fps_count";
    public static final String REDSTONE = "fps_redstone";
    public static final String PRODUCED = "fps_produced";

    private SpawnerItems() {
    }

    public static ItemStack create(SpawnerType kind, int count) {
        ItemStack stack = new ItemStack(Items.SPAWNER);
        // Hides the block-entity-data tooltip line, so only the custom lore and name are shown.
        stack.set(DataComponents.TOOLTIP_DISPLAY,
                TooltipDisplay.DEFAULT.withHidden(DataComponents.BLOCK_ENTITY_DATA, true));
        CompoundTag custom = new CompoundTag();
        custom.putString(KIND, kind.id);
        // The stored count is clamped to 1..SpawnerData.MAX_STACK; for example, 0 is stored as 1.
        custom.putInt(COUNT, Math.max(1, Math.min(SpawnerData.MAX_STACK, count)));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Production: §a" + FpsConfig.hourly(kind) + "/h"),
                Component.literal("§7Spawners: §e" + count),
                Component.literal("§8Frit Ore Production Spawners"))));
        // A multi-count item never stacks, while single spawners stack to 64.
        stack.set(DataComponents.MAX_STACK_SIZE, count > 1 ? 1 : 64);
        stack.set(DataComponents.ITEM_NAME,
                Component.literal("§b" + kind.id.toUpperCase(Locale.ROOT) + " SPAWNER"
                        + (count > 1 ? " §7x" + count : "")));
        return stack;
    }

    /**
     * Packs an entry into a single spawner item that carries its count, its
     * settings and any excess spawners.
     */
    public static ItemStack packed(SpawnerData.Entry entry) {
        // The stack limit is applied before count and excessSpawners are read, so the item
        // reflects the entry after that limit.
        entry.enforceStackLimit();
        ItemStack stack = packed(entry, entry.count);
        if (entry.excessSpawners > 0) {
            // copyTag returns a copy, so the edited tag has to be written back as a new
            // CustomData.
            CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
            tag.putLong("fps_excess_spawners", entry.excessSpawners);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            stack.set(DataComponents.MAX_STACK_SIZE, 1);
        }
        return stack;
    }

    private static ItemStack packed(SpawnerData.Entry entry, int count) {
        ItemStack stack = create(entry.kind, count);
        CompoundTag custom = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        custom.putBoolean(REDSTONE, entry.redstoneEnabled);
        custom.putBoolean("fps_owner_protected", entry.ownerProtected);
        custom.putInt("fps_number", entry.number);
        custom.putString("fps_name", entry.name);
        if (entry.owner != null) {
            custom.store("fps_owner", UUIDUtil.CODEC, entry.owner);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        if (entry.redstoneEnabled || entry.owner != null || !entry.name.isEmpty()) {
            stack.set(DataComponents.MAX_STACK_SIZE, 1);
        }
        return stack;
    }

    /** Drops an entry as stacks of single spawner items, up to 64 per stack. */
    static void dropUnpacked(SpawnerData.Entry entry, Consumer<ItemStack> drop) {
        // The template is built with count 1, then its maximum stack size is reset to 64. This
        // overrides the size 1 that packed sets for owned or named entries, so single items still
        // stack. A count of 130 drops stacks of 64, 64 and 2.
        ItemStack template = packed(entry, 1);
        template.set(DataComponents.MAX_STACK_SIZE, 64);
        int remaining = entry.count;
        while (remaining > 0) {
            drop.accept(template.copyWithCount(Math.min(64, remaining)));
            remaining -= 64;
        }
    }

    public static void restore(ItemStack stack, SpawnerData.Entry entry) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return;
        }
        CompoundTag custom = data.copyTag();
        // Excess is always overwritten and clamped to at least 0. The other fields change only
        // when their key is present, so the entry keeps its current values otherwise.
        entry.excessSpawners = Math.max(0L, custom.getLongOr("fps_excess_spawners", 0L));
        if (custom.contains("fps_owner_protected")) {
            entry.ownerProtected = custom.getBooleanOr("fps_owner_protected", false);
        }
        if (custom.contains(REDSTONE)) {
            entry.redstoneEnabled = custom.getBooleanOr(REDSTONE, false);
        }
        custom.read("fps_owner", UUIDUtil.CODEC).ifPresent(owner -> entry.owner = owner);
        if (custom.contains("fps_name")) entry.name = custom.getStringOr("fps_name", "");
        if (custom.contains("fps_number")) entry.number = custom.getIntOr("fps_number", 0);
        entry.enforceStackLimit();
    }

    /** Whether the item carries a saved spawner number. */
    public static boolean hasSavedNumber(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().contains("fps_number");
    }

    /** Creates a stack of regular single spawner items with the given quantity. */
    public static ItemStack createRegular(SpawnerType kind, int quantity) {
        // The quantity must fit one vanilla stack; anything outside 1..64 throws.
        if (quantity < 1 || quantity > 64) throw new IllegalArgumentException("quantity must be 1..64");
        ItemStack stack = create(kind, 1);
        stack.setCount(quantity);
        return stack;
    }

    public static SpawnerType kind(ItemStack stack) {
        // Returns null for non-spawner items and for spawners without custom data; a missing kind
        // tag is passed to SpawnerType.find as "".
        if (!stack.is(Items.SPAWNER)) {
            return null;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        CompoundTag custom = data.copyTag();
        return SpawnerType.find(custom.getStringOr(KIND, ""));
    }

    public static int count(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Items without custom data count as 0, but a missing COUNT tag is clamped up to 1.
        if (data == null) {
            return 0;
        }
        CompoundTag custom = data.copyTag();
        return Math.max(1, Math.min(SpawnerData.MAX_STACK, custom.getIntOr(COUNT, 0)));
    }

    static long excess(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0L : Math.max(0L, data.copyTag().getLongOr("fps_excess_spawners", 0L));
    }
}
