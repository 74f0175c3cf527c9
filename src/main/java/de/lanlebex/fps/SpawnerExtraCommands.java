/*
 * Registers the "fps" command tree and runs its subcommands against the spawner entries that
 * SpawnerData keeps for each level. Listing, name suggestions and target lookup all start from
 * find, which collects entries from every server level (only the caller's own unless
 * administrative) in a fixed sort order. list pages through that sorted result. protect and rename
 * resolve one target with selectOwned, change the entry, and mark that level's SpawnerData dirty.
 * A protection change takes two calls: a plain on/off request recorded in ProtectionConfirmations,
 * then the same command followed by "confirm", which must be accepted by
 * ProtectionConfirmations.confirm.
 */
package de.lanlebex.fps;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Commands for listing, protecting and renaming owned spawners, plus an admin list of all spawners. */
public final class SpawnerExtraCommands {

    private SpawnerExtraCommands() {}

    /**
     * Keeps an entry together with the level and block position it was found at, so callers can
     * compute status and distance and mark the correct level's data dirty.
     */
    private record LocatedSpawner(ServerLevel level, BlockPos position, SpawnerData.Entry entry) {}

    /**
     * Builds the tree help, list [page], protect <name> [on|off [confirm]], rename <name>
     * <new-name>, and admin list [page]; every executor returns 1 on success and 0 after sending a
     * failure message.
     */
    public static void register(RegisterCommandsEvent event) {
        for (String name : new String[] {"fps"}) {
        event.getDispatcher().register(literal(name)
                .then(literal("help").executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal(
                            "/fps list [page] | /fps protect <name> <on|off> [confirm] | /fps rename <name> <new-name> | /fps give (OP)"), false);
                    return 1;
                }))
                .then(literal("list")
                        .executes(context -> list(context.getSource(), 1, false))
                        .then(argument("page", IntegerArgumentType.integer(1)).executes(context ->
                                list(context.getSource(), IntegerArgumentType.getInteger(context, "page"), false))))
                .then(literal("protect")
                        .then(argument("name", StringArgumentType.string())
                                .suggests(SpawnerExtraCommands::suggestNames)
                                .executes(context -> protect(context.getSource(), StringArgumentType.getString(context, "name"), null, false))
                                .then(literal("on").executes(context -> protect(context.getSource(), StringArgumentType.getString(context, "name"), true, false))
                                        .then(literal("confirm").executes(context -> protect(context.getSource(), StringArgumentType.getString(context, "name"), true, true))))
                                .then(literal("off").executes(context -> protect(context.getSource(), StringArgumentType.getString(context, "name"), false, false))
                                        .then(literal("confirm").executes(context -> protect(context.getSource(), StringArgumentType.getString(context, "name"), false, true))))))
                .then(literal("rename")
                        .then(argument("name", StringArgumentType.string())
                                .suggests(SpawnerExtraCommands::suggestNames)
                                .then(argument("new-name", StringArgumentType.string())
                                        .executes(context -> rename(context.getSource(), StringArgumentType.getString(context, "name"),
                                                StringArgumentType.getString(context, "new-name"))))))
                .then(literal("admin")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .then(literal("list")
                                .executes(context -> list(context.getSource(), 1, true))
                                .then(argument("page", IntegerArgumentType.integer(1)).executes(context ->
                                        list(context.getSource(), IntegerArgumentType.getInteger(context, "page"), true)))))
        );
        }
    }

    /**
     * Suggests the caller's own spawner names. Non-player sources get an empty suggestion list,
     * which also keeps find from throwing in getPlayerOrException during tab completion.
     */
    private static CompletableFuture<Suggestions> suggestNames(CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) throws CommandSyntaxException {
        if (context.getSource().getEntity() instanceof ServerPlayer) {
            // The typed prefix is matched against both the quoted and the bare name, so typing "my
            // or my both offer "My Farm".
            String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
            // distinct keeps a name that is shared by several spawners from being suggested more
            // than once.
            find(context.getSource(), false).stream().map(location -> location.entry.displayName())
                    .distinct()
                    .forEach(name -> {
                        String quoted = quote(name);
                        if (quoted.toLowerCase(Locale.ROOT).startsWith(remaining)
                                || name.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                            builder.suggest(quoted);
                        }
                    });
        }
        return builder.buildFuture();
    }

    /** Quotes a name so it can be passed as one Brigadier string argument. */
    static String quote(String name) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again; a"b becomes "a\"b".
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * In administrative mode no player is looked up and ownership is not checked. Otherwise a
     * non-player source throws a CommandSyntaxException here.
     */
    private static List<LocatedSpawner> find(CommandSourceStack source, boolean administrative) throws CommandSyntaxException {
        ServerPlayer player = administrative ? null : source.getPlayerOrException();
        List<LocatedSpawner> result = new ArrayList<>();
        for (ServerLevel level : source.getServer().getAllLevels()) {
            // Map keys are packed block positions and are decoded with BlockPos.of.
            for (Map.Entry<Long, SpawnerData.Entry> entry : SpawnerData.of(level).entries().entrySet()) {
                if (administrative || player.getUUID().equals(entry.getValue().owner)) {
                    result.add(new LocatedSpawner(level, BlockPos.of(entry.getKey()), entry.getValue()));
                }
            }
        }
        // The sort is by kind ordinal, then number, then dimension id, then packed position.
        // Because the order is deterministic, page numbers and indices stay stable between calls.
        result.sort(Comparator.<LocatedSpawner>comparingInt(it -> it.entry.kind.ordinal())
                .thenComparingInt(it -> it.entry.number)
                .thenComparing(it -> it.level.dimension().identifier().toString())
                .thenComparingLong(it -> it.position.asLong()));
        return result;
    }

    /**
     * The § codes set chat colours for each segment; the caller supplies the status text because
     * it depends on level and position.
     */
    static String summary(SpawnerData.Entry entry, String status) {
        return "§b" + entry.displayName() + " §ex" + entry.count
                + " §7| Type: " + entry.typeName()
                + " | Stored: " + entry.storedItemCount()
                + " | " + status + " | Protection: " + (entry.ownerProtected ? "On" : "Off");
    }

    /**
     * The page count is a ceiling division with a minimum of 1: 25 entries with a page size of 10
     * give (25+9)/10 = 3 pages, and page 3 shows indices 20 to 24. An empty list still shows page
     * 1 with Total: 0. FpsConfig.listPageSize must be positive, or the division throws.
     */
    private static int list(CommandSourceStack source, int page, boolean administrative) throws CommandSyntaxException {
        List<LocatedSpawner> entries = find(source, administrative);
        int pages = Math.max(1, (entries.size() + FpsConfig.listPageSize - 1) / FpsConfig.listPageSize);
        if (page > pages) {
            source.sendFailure(Component.literal("Page must be between 1 and " + pages + "."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§bFPS " + (administrative ? "All Spawners" : "Your Spawners")
                + " §7| Page " + page + "/" + pages + " | Total: " + entries.size()), false);
        int start = (page - 1) * FpsConfig.listPageSize;
        int end = Math.min(entries.size(), start + FpsConfig.listPageSize);
        // Each spawner produces two chat lines: the summary, then its dimension, position and
        // hourly production.
        for (int index = start; index < end; index++) {
            LocatedSpawner located = entries.get(index);
            SpawnerData.Entry entry = located.entry;
            String summary = summary(entry, entry.status(located.level, located.position));
            String details = "§8" + located.level.dimension().identifier() + " "
                    + located.position.toShortString() + " | Production: " + entry.hourly() + "/hour";
            source.sendSuccess(() -> Component.literal(summary), false);
            source.sendSuccess(() -> Component.literal(details), false);
        }
        return 1;
    }

    /**
     * Resolves a target to exactly one owned spawner, or sends a failure and returns null. An
     * exact case-insensitive name match is tried first. When allowNumber is set and no name
     * matched, the target is parsed as a number instead.
     */
    private static LocatedSpawner selectOwned(CommandSourceStack source, String target, boolean allowNumber)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        List<LocatedSpawner> all = find(source, false);
        List<LocatedSpawner> matches = all.stream()
                .filter(it -> it.entry.displayName().equalsIgnoreCase(target)).toList();
        boolean numberLookup = false;
        if (matches.isEmpty() && allowNumber) {
            try {
                int number = Integer.parseInt(target);
                numberLookup = true;
                matches = all.stream().filter(it -> it.entry.number == number).toList();
            } catch (NumberFormatException ignored) {
            }
        }
        // A single match is returned at once, whether it came from the name search or the number
        // search.
        if (matches.size() == 1) return matches.getFirst();
        // A number shared by several spawners is rejected outright and never goes to the proximity
        // check below.
        if (numberLookup && matches.size() > 1) {
            source.sendFailure(Component.literal("That number is shared by several spawners. Use the full name from /fps list."));
            return null;
        }
        // Several name matches are resolved by proximity only when numbers are allowed (rename).
        // Protect reports them as ambiguous instead.
        if (allowNumber && matches.size() > 1) {
            // distance returns a squared value, so the 64.0 limit means within 8 blocks of the
            // player, in the same level.
            List<LocatedSpawner> nearby = matches.stream()
                    .filter(it -> it.level == player.level())
                    .filter(it -> distance(player, it.position) <= 64.0D)
                    .sorted(Comparator.comparingDouble(it -> distance(player, it.position))).toList();
            // The nearest candidate wins only if it is strictly closer than the second; a tie
            // stays ambiguous.
            if (!nearby.isEmpty() && (nearby.size() == 1 || distance(player, nearby.get(0).position)
                    < distance(player, nearby.get(1).position))) {
                return nearby.getFirst();
            }
        }
        source.sendFailure(Component.literal(matches.isEmpty()
                ? "You do not own a spawner with that name. Use /fps list."
                : "That name is ambiguous. Rename the nearest matching spawner to a unique name first."));
        return null;
    }

    /**
     * Uses the squared distance to the block centre; ordering and the squared threshold above need
     * no square root.
     */
    private static double distance(ServerPlayer player, BlockPos position) {
        return player.distanceToSqr(position.getX() + 0.5D, position.getY() + 0.5D, position.getZ() + 0.5D);
    }

    /**
     * A null requestedState only reports the current state. On/off without confirm records a
     * request, and on/off with confirm completes it.
     */
    private static int protect(CommandSourceStack source, String target, Boolean requestedState, boolean confirmed)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // A fresh on/off request first drops any confirmation still pending for this player, so an
        // older request cannot be confirmed later.
        if (requestedState != null && !confirmed) ProtectionConfirmations.clear(player.getUUID());
        LocatedSpawner selected = selectOwned(source, target, false);
        if (selected == null) {
            // A confirm whose target no longer resolves also discards the pending confirmation.
            if (confirmed) ProtectionConfirmations.clear(player.getUUID());
            return 0;
        }
        String label = selected.entry.ownerProtected ? "On" : "Off";
        if (requestedState == null) {
            source.sendSuccess(() -> Component.literal("Owner Protection: " + label
                    + " | " + selected.entry.displayName()), false);
            return 1;
        }
        String command = "/fps protect " + quote(selected.entry.displayName())
                + (requestedState ? " on" : " off");
        if (!confirmed) {
            // If the spawner is already in the requested state, no request is recorded and the
            // command still counts as a success.
            if (selected.entry.ownerProtected == requestedState) {
                source.sendSuccess(() -> Component.literal("Owner Protection is already " + label
                        + " | " + selected.entry.displayName()), false);
                return 1;
            }
            // A refused request is reported to the player as an ownership failure.
            if (!ProtectionConfirmations.request(player.getUUID(), selected.entry, requestedState, System.nanoTime())) {
                source.sendFailure(Component.literal("Only the owner may change this spawner's protection."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Confirm within " + FpsConfig.protectionConfirmationSeconds
                    + " seconds: " + command + " confirm"), false);
            return 1;
        }
        // The player, entry, requested state and current time must all match a recorded request.
        // The entry is only marked for saving after confirm accepts.
        if (!ProtectionConfirmations.confirm(player.getUUID(), selected.entry, requestedState, System.nanoTime())) {
            source.sendFailure(Component.literal("No matching confirmation, or the request expired. Run " + command + " first."));
            return 0;
        }
        SpawnerData.of(selected.level).setDirty();
        source.sendSuccess(() -> Component.literal("Owner Protection: " + (requestedState ? "On" : "Off")
                + " | " + selected.entry.displayName()), false);
        return 1;
    }

    /**
     * Numbers are allowed here, so a spawner can be renamed by its number or picked by proximity
     * when names clash.
     */
    private static int rename(CommandSourceStack source, String target, String newName) throws CommandSyntaxException {
        LocatedSpawner selected = selectOwned(source, target, true);
        if (selected == null) return 0;
        String name = newName.trim();
        // Length is checked after trimming, so "  ab  " is stored as "ab", and a name of spaces
        // only is rejected.
        if (name.isBlank() || name.length() > 40) {
            source.sendFailure(Component.literal("Name must contain 1 to 40 characters."));
            return 0;
        }
        // The uniqueness check compares entries by reference and skips the spawner being renamed,
        // so "farm" can be renamed to "Farm".
        if (find(source, false).stream().anyMatch(it -> it.entry != selected.entry
                && it.entry.displayName().equalsIgnoreCase(name))) {
            source.sendFailure(Component.literal("You already have a spawner with that name. Choose a unique name."));
            return 0;
        }
        selected.entry.name = name;
        // The level's data is marked dirty so the new name is saved.
        SpawnerData.of(selected.level).setDirty();
        source.sendSuccess(() -> Component.literal("Spawner renamed to " + name), false);
        return 1;
    }

}
