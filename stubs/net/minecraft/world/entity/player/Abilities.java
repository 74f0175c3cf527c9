// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities, written for this mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative mode: placing and using keep the held items. */
    public boolean instabuild;
}
