// Stand-in for Minecraft's ClientboundOpenScreenPacket: opens a menu screen with a title on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
}
