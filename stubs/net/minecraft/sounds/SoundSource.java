// Stand-in for Minecraft's net.minecraft.sounds.SoundSource, written for this mod's calls.
package net.minecraft.sounds;

public enum SoundSource { BLOCKS }
