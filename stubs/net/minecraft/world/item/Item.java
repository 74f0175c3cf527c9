// Stand-in for Minecraft's net.minecraft.world.item.Item: an id with the default stack size of 64.
package net.minecraft.world.item;

public record Item(String id) {
    public int getDefaultMaxStackSize() {
        return 64;
    }
}
