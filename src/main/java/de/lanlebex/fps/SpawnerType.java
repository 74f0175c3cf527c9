package de.lanlebex.fps;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Spawner types with their output item and base hourly production rate.
 */
public enum SpawnerType {
    COAL("coal", Items.COAL, 256),
    COPPER("copper", Items.COPPER_INGOT, 384),
    IRON("iron", Items.IRON_INGOT, 96),
    GOLD("gold", Items.GOLD_INGOT, 48),
    DIAMOND("diamond", Items.DIAMOND, 12);

    /** Lookup id, as matched by {@link #find(String)}. */
    public final String id;
    public final Item output;
    /**
     * Base output in items per hour for a single spawner.
     */
    public final int hourly;

    SpawnerType(String id, Item output, int hourly) {
        this.id = id;
        this.output = output;
        this.hourly = hourly;
    }

    /**
     * Returns null for an unknown id; ids compare case-sensitively.
     */
    public static SpawnerType find(String id) {
        for (SpawnerType type : values()) if (type.id.equals(id)) return type;
        return null;
    }
}
