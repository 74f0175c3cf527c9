// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerInput: the kinds of slot click.
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, QUICK_MOVE }
