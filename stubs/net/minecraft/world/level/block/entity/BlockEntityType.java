// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: a named type.
package net.minecraft.world.level.block.entity;

public record BlockEntityType<T extends BlockEntity>(String name) {
}
