/*
 * Registers the moderator-only command "/fps give <player> <type> <count>", which hands out
 * regular spawner items of an enabled type. Type suggestions list only enabled types, but the
 * typed value is validated again when the command runs. The count is split into items of at most
 * 64, and anything that does not fit in the inventory is dropped at the player. The command
 * returns 1 on success and 0 after sending a failure message.
 */
package de.lanlebex.fps;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class SpawnerCommands {
    private SpawnerCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // The loop runs once, with "fps" as the only root literal.
        for (String rootName : new String[]{"fps"}) {
            event.getDispatcher().register(Commands.literal(rootName)
                    .then(Commands.literal("give").requires(source ->
                                    source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("type", StringArgumentType.word())
                                            .suggests((ctx, builder) -> {
                                                for (SpawnerType type : SpawnerType.values()) {
                                                    if (FpsConfig.isEnabled(type)) {
                                                        builder.suggest(type.id);
                                                    }
                                                }
                                                return builder.buildFuture();
                                            })
                                            .then(Commands.argument("count", IntegerArgumentType.integer(1, SpawnerData.MAX_STACK))
                                                    .executes(ctx -> {
                                                        // SpawnerType.find returns null for unknown words.
                                                        // The type is checked before the player argument is
                                                        // resolved.
                                                        SpawnerType type = SpawnerType.find(
                                                                StringArgumentType.getString(ctx, "type"));
                                                        if (type == null) {
                                                            ctx.getSource().sendFailure(Component.literal(
                                                                    "Invalid type. Use coal, copper, iron, gold, diamond"));
                                                            return 0;
                                                        }
                                                        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                                        if (!FpsConfig.isEnabled(type)) {
                                                            ctx.getSource().sendFailure(Component.literal(
                                                                    "This spawner type is disabled in the server config."));
                                                            return 0;
                                                        }
                                                        int amount = IntegerArgumentType.getInteger(ctx, "count");
                                                        int remaining = amount;
                                                        // Example: a count of 150 creates items of 64, 64
                                                        // and 22 spawners.
                                                        while (remaining > 0) {
                                                            int batch = Math.min(64, remaining);
                                                            ItemStack item = SpawnerItems.createRegular(type, batch);
                                                            // Inventory.add shrinks the stack by whatever fits.
                                                            // A non-empty remainder is spawned as an item entity
                                                            // at the player, so no spawners are lost when the
                                                            // inventory is full.
                                                            player.getInventory().add(item);
                                                            if (!item.isEmpty()) {
                                                                player.spawnAtLocation(player.level(), item);
                                                            }
                                                            remaining -= batch;
                                                        }
                                                        // The true argument also broadcasts the success
                                                        // message to other operators.
                                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                                "Gave " + amount + " " + type.id + " spawners to "
                                                                        + player.getName().getString()), true);
                                                        return 1;
                                                    }))))));
        }
    }
}
