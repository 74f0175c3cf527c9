// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a console-driven player.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final MinecraftServer server;
    private ServerLevel level;
    private int containerCounter;
    private String lastOverlay;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(name);
        this.server = server;
        this.level = level;
    }

    public MinecraftServer server() { return server; }
    @Override public ServerLevel level() { return level; }
    public void setLevel(ServerLevel level) { this.level = level; }

    /** The action bar; a repeat of the text already shown is not printed again. */
    @Override
    public void sendOverlayMessage(Component message) {
        if (message.getString().equals(lastOverlay)) return;
        lastOverlay = message.getString();
        server.print("[actionbar " + getName().getString() + "] " + lastOverlay);
    }

    public void openMenu(MenuProvider provider) {
        closeContainer();
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, getInventory(), this);
        connection.send(new ClientboundOpenScreenPacket(containerCounter, containerMenu.getType(), provider.getDisplayName()));
    }

    /**
     * Minecraft also sends a close packet and falls back to the inventory menu, but this stub only
     * calls removed and leaves containerMenu null.
     */
    public void closeContainer() {
        if (containerMenu == null) return;
        containerMenu.removed(this);
        containerMenu = null;
    }

    public void spawnAtLocation(ServerLevel level, ItemStack stack) {
        level.drop(x, y, z, stack);
    }
}
