// Stand-in for Minecraft's net.minecraft.world.item.Items: the ids the mod names, a few plain ones and a lookup.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public final class Items {
    private static final Map<String, Item> BY_ID = new HashMap<>();
    public static final Item AIR = register("air");
    public static final Item SPAWNER = register("spawner");
    public static final Item REDSTONE_TORCH = register("redstone_torch");
    public static final Item STONE = register("stone");
    public static final Item COAL = register("coal");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item ARROW = register("arrow");
    public static final Item SPECTRAL_ARROW = register("spectral_arrow");
    public static final Item PAPER = register("paper");
    public static final Item BOOK = register("book");
    public static final Item CHEST = register("chest");
    public static final Item ENDER_CHEST = register("ender_chest");

    private Items() {
    }

    private static Item register(String id) {
        Item item = new Item(id);
        BY_ID.put(id, item);
        return item;
    }

    /** The item with this id, with or without the minecraft: prefix, or null. */
    public static Item byId(String id) {
        return BY_ID.get(id.replaceFirst("^minecraft:", ""));
    }
}
