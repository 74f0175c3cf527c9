// Stand-in for Minecraft's net.minecraft.world.level.Level; the stand-in's only level is ServerLevel.
package net.minecraft.world.level;

public abstract class Level {
}
