// Stand-in for Minecraft's ServerGamePacketListenerImpl: prints the one packet the mod sends.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    /** The title of the screen last opened, as the client would show it. */
    public String title;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(ClientboundOpenScreenPacket packet) {
        title = packet.title().getString();
        player.server().print("[screen " + player.getName().getString() + "] " + title);
    }
}
