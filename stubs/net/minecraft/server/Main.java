// Stand-in for Minecraft's dedicated server main: starts the mod as NeoForge would and runs the stand-in host's console.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.lanlebex.fps.FritOreProductionSpawners;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Unlike the game's entry point, which parses options and starts a dedicated server that ticks
 * itself twenty times a second, this reads console lines one by one and advances time only on a
 * tick line.
 */
public final class Main {
    public final MinecraftServer server;
    private final Path levelFile;
    private final ModContainer container;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Loads the world under runDir/world, then constructs the mod and posts its start events. */
    public Main(Path runDir, PrintStream out) throws IOException {
        server = new MinecraftServer(runDir.resolve("world"), out);
        levelFile = runDir.resolve("world").resolve("level.dat");
        if (Files.exists(levelFile)) server.setGameTime(NbtIo.readCompressed(levelFile).getLongOr("Time", 0L));
        for (ServerLevel level : server.getAllLevels()) level.load();
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        IEventBus modBus = BusBuilder.builder().build();
        container = new ModContainer(modBus, runDir.resolve("config"));
        new FritOreProductionSpawners(modBus, container);
        // Only these two events are posted at start; NeoForge's setup and server-starting events
        // never fire here.
        modBus.post(new RegisterCapabilitiesEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static void main(String[] args) throws IOException {
        Main main = new Main(Path.of("run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!main.line(line)) return;
        }
        main.stop();
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean line(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("stop")) {
                stop();
                return false;
            }
            run(line.stripLeading(), words);
        } catch (RuntimeException e) {
            server.print("Error: " + e);
        }
        return true;
    }

    private void run(String line, String[] words) {
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                // Players join with no connection handshake and no saved player data; the op and
                // creative flags come from the line itself.
                ServerPlayer player = new ServerPlayer(server, server.getLevel("overworld"), words[1]);
                List<String> flags = Arrays.asList(words);
                player.op = flags.contains("op");
                player.getAbilities().instabuild = flags.contains("creative");
                server.players.add(player);
                server.print(words[1] + " joined the game");
            }
            case "leave" -> {
                ServerPlayer player = player(words[1]);
                player.closeContainer();
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.players.remove(player);
                server.print(words[1] + " left the game");
            }
            case "tp" -> {
                ServerPlayer player = player(words[1]);
                player.x = Integer.parseInt(words[2]) + 0.5;
                player.y = Integer.parseInt(words[3]);
                player.z = Integer.parseInt(words[4]) + 0.5;
                if (words.length > 5) player.setLevel(level(words, 5));
            }
            case "sneak" -> player(words[1]).sneaking = words[2].equals("on");
            case "select" -> player(words[1]).getInventory().selected = Integer.parseInt(words[2]);
            case "item" -> {
                ServerPlayer player = player(words[1]);
                Item item = Items.byId(words[2]);
                if (item == null) throw new IllegalArgumentException("unknown item " + words[2]);
                ItemStack stack = new ItemStack(item, words.length > 3 ? Integer.parseInt(words[3]) : 1);
                player.getInventory().add(stack);
                if (!stack.isEmpty()) player.spawnAtLocation(player.level(), stack);
            }
            case "inv" -> {
                Inventory inventory = player(words[1]).getInventory();
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    if (!inventory.getItem(slot).isEmpty()) server.print(slot + ": " + describe(inventory.getItem(slot), false));
                }
            }
            case "suggest" -> dispatcher.getCompletionSuggestions(line.substring(line.indexOf('/') + 1),
                    new CommandSourceStack(server, player(words[1]))).join().getList().forEach(server::print);
            case "place" -> place(player(words[1]), pos(words, 2), words.length > 5 && words[5].equals("offhand"));
            case "use" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player(words[1]), InteractionHand.MAIN_HAND, pos(words, 2)));
            case "break" -> {
                ServerPlayer player = player(words[1]);
                BlockPos pos = pos(words, 2);
                BlockState state = player.level().getBlockState(pos);
                if (!state.is(Blocks.AIR) && !NeoForge.EVENT_BUS.post(new BreakBlockEvent(player.level(), pos, state, player)).isCanceled()) {
                    // The block simply becomes air, with none of the drops or tool wear that a
                    // survival break gives in the game.
                    player.level().setBlock(pos, Blocks.AIR.defaultBlockState());
                }
            }
            case "menu" -> {
                ServerPlayer player = player(words[1]);
                AbstractContainerMenu menu = menu(player);
                server.print(player.connection.title);
                for (int slot = 0; slot < 54; slot++) {
                    if (!menu.slots.get(slot).getItem().isEmpty()) server.print(slot + ": " + describe(menu.slots.get(slot).getItem(), true));
                }
            }
            case "click" -> {
                ServerPlayer player = player(words[1]);
                menu(player).clicked(Integer.parseInt(words[2]), 0, words.length > 3 && words[3].equals("quick")
                        ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, player);
            }
            case "close" -> player(words[1]).closeContainer();
            case "pickup" -> pickup(player(words[1]));
            case "power" -> level(words, 5).setPower(pos(words, 1), words[4].equals("on"));
            case "explode" -> {
                ServerLevel level = level(words, 5);
                ServerExplosion explosion = new ServerExplosion(level, pos(words, 1), Double.parseDouble(words[4]));
                List<BlockPos> blocks = explosion.calculateExplodedPositions();
                NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(explosion, blocks));
                // Exploded blocks vanish without drops and no entities are hurt, unlike a game
                // explosion.
                blocks.forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState()));
                server.print("Explosion removed " + blocks.size() + " blocks");
            }
            case "extract" -> extract(level(words, 6), pos(words, 1), Integer.parseInt(words[4]), Integer.parseInt(words[5]));
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "reload" -> container.reloadConfigs();
            default -> {
                if (line.startsWith("/")) command(null, line.substring(1));
                else if (words.length > 1 && words[1].startsWith("/")) command(player(words[0]), line.substring(line.indexOf('/') + 1));
                else server.print("Unknown line: " + line);
            }
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    private ServerLevel level(String[] words, int index) {
        ServerLevel level = server.getLevel(words.length > index ? words[index] : "overworld");
        if (level == null) throw new IllegalArgumentException("no dimension " + words[index]);
        return level;
    }

    private static BlockPos pos(String[] words, int index) {
        return new BlockPos(Integer.parseInt(words[index]), Integer.parseInt(words[index + 1]), Integer.parseInt(words[index + 2]));
    }

    private static AbstractContainerMenu menu(ServerPlayer player) {
        if (player.containerMenu == null) throw new IllegalStateException(player.getName().getString() + " has no menu open");
        return player.containerMenu;
    }

    /** Count, item id, shown name, lore (menus only) and custom data of a stack. */
    private static String describe(ItemStack stack, boolean lore) {
        String text = stack.getCount() + " x " + stack.getItem().id() + " \"" + stack.getHoverName().getString() + "\"";
        ItemLore lines = stack.get(DataComponents.LORE);
        if (lore && lines != null) text += " " + lines.lines().stream().map(Component::getString).toList();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? text : text + " " + data;
    }

    private void command(ServerPlayer player, String input) {
        CommandSourceStack source = new CommandSourceStack(server, player);
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    /** Places the held block item; with offhand, the main hand's stack is first swapped into the offhand. */
    private void place(ServerPlayer player, BlockPos pos, boolean offhand) {
        Inventory inventory = player.getInventory();
        if (offhand) {
            ItemStack main = player.getMainHandItem();
            inventory.setItem(inventory.selected, player.getOffhandItem());
            inventory.setItem(Inventory.OFFHAND, main);
        }
        ItemStack held = player.getItemInHand(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        Block block = held.isEmpty() ? null : Blocks.byId(held.getItem().id());
        ServerLevel level = player.level();
        if (block == null || !level.getBlockState(pos).is(Blocks.AIR)) {
            server.print("Nothing placed");
            return;
        }
        // Only the default state is placed, without the facing or other properties the game works
        // out from the click.
        level.setBlock(pos, block.defaultBlockState());
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, block.defaultBlockState(), player)).isCanceled()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState());
        } else if (!player.isCreative()) {
            held.shrink(1);
        }
    }

    private void pickup(ServerPlayer player) {
        for (Iterator<ServerLevel.Drop> drops = player.level().drops.iterator(); drops.hasNext(); ) {
            ServerLevel.Drop drop = drops.next();
            // Pickup needs this console line and reaches 8 blocks (squared distance 64); in the
            // game, items are collected on their own when a player touches them.
            if (player.distanceToSqr(drop.x(), drop.y(), drop.z()) > 64) continue;
            int before = drop.stack().getCount();
            String id = drop.stack().getItem().id();
            player.getInventory().add(drop.stack());
            if (drop.stack().getCount() < before) server.print(player.getName().getString() + " picked up " + (before - drop.stack().getCount()) + " x " + id);
            if (drop.stack().isEmpty()) drops.remove();
        }
    }

    /** A hopper-like pull through the block's item handler. */
    private void extract(ServerLevel level, BlockPos pos, int slot, int count) {
        ResourceHandler<ItemResource> handler = Capabilities.Item.BLOCK.getCapability(level, pos, null);
        if (handler == null) {
            server.print("No item handler at " + pos.toShortString());
            return;
        }
        try (Transaction transaction = Transaction.openRoot()) {
            ItemResource resource = handler.getResource(slot);
            int extracted = handler.extract(slot, resource, count, transaction);
            transaction.commit();
            server.print("Extracted " + extracted + (extracted > 0 ? " x " + resource.toStack(1).getItem().id() : ""));
        }
    }

    /** Advances the clock; each tick every level gets its tick event, then open menus are checked and synced. */
    private void tick(int count) {
        for (int tick = 0; tick < count; tick++) {
            server.setGameTime(server.getGameTime() + 1);
            // Levels get only the tick event here; no block, entity or weather ticks run, so only
            // mod handlers change anything.
            for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            for (ServerPlayer player : List.copyOf(server.players)) {
                if (player.containerMenu == null) continue;
                if (player.containerMenu.stillValid(player)) {
                    player.containerMenu.broadcastChanges();
                } else {
                    player.closeContainer();
                    server.print("[screen " + player.getName().getString() + "] closed");
                }
            }
        }
    }

    /** Saves every level and the clock, then posts ServerStoppedEvent. */
    public void stop() throws IOException {
        for (ServerLevel level : server.getAllLevels()) level.save();
        CompoundTag data = new CompoundTag();
        data.putLong("Time", server.getGameTime());
        // Only the clock goes into level.dat; the game stores much more there.
        NbtIo.writeCompressed(data, levelFile);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        server.print("Server stopped");
    }
}
