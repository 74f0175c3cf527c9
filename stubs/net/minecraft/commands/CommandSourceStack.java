// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: a player or the console.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    /** A player's source, or the console's (all permissions) when player is null. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() { return server; }
    public Player getEntity() { return player; }
    public PermissionSet permissions() { return player == null ? permission -> true : player.permissions(); }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        print(message.get());
    }

    public void sendFailure(Component message) {
        print(message);
    }

    /** Chat for a player, the console log for the console; failures look alike in this plain output. */
    private void print(Component message) {
        server.print((player == null ? "[console] " : "[chat " + player.getName().getString() + "] ") + message.getString());
    }
}
