// Stand-in for Minecraft's net.minecraft.world.InteractionResult, written for this mod's calls.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, FAIL }
