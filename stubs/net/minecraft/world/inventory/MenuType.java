// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType, written for this mod's calls.
package net.minecraft.world.inventory;

public record MenuType<T extends AbstractContainerMenu>(String name) {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");
}
