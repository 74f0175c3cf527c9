// Stand-in for Minecraft's net.minecraft.resources.ResourceKey, written for this mod's calls.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
