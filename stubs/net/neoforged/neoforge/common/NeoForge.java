// Stand-in for NeoForge's NeoForge class: the game event bus, on NeoForge's real bus library.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** Not final in the stand-in: each start of the stand-in server sets a fresh bus. */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
