/*
 * Mod entry point that wires server event hooks turning vanilla spawner blocks into tracked
 * spawner entries, which are kept per level in SpawnerData. Placing a spawner item creates an
 * entry and empties the vanilla spawner. Right-clicking a tracked spawner either stacks more
 * spawners onto it, toggles redstone control or opens a storage menu. Breaking a spawner is only
 * recorded at first; on the next tick of that level the break is resolved and stored items plus
 * the spawner itself are dropped. The same tick hook shows players a rotating action-bar summary
 * of nearby spawners, while the two weak maps carry state from a break event to the following tick
 * or to a repeated break.
 */
package de.lanlebex.fps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@Mod(FritOreProductionSpawners.MODID)
public final class FritOreProductionSpawners {
    public static final String MODID = "fps";

    /**
     * Breaks waiting for the next tick of their level, keyed by BlockPos.asLong, so a second break
     * event at the same position before that tick replaces the first. Weak keys let a level that
     * is no longer referenced drop its pending map.
     */
    private final Map<ServerLevel, Map<Long, PendingBreak>> pendingBreaks = new WeakHashMap<>();
    /**
     * Last "storage not empty" warning per player. onBreak removes it on every break event, so
     * breaking any other block in between resets the confirmation.
     */
    private final Map<Player, BreakWarning> breakWarnings = new WeakHashMap<>();

    /**
     * Game-bus hooks for use, place and break run at LOWEST priority with receiveCanceled false,
     * so they act after other listeners and skip events those listeners already canceled. Config
     * and capabilities go on the mod bus instead.
     */
    public FritOreProductionSpawners(IEventBus bus, ModContainer container) {
        FpsConfig.register(bus, container);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, this::onUse);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, this::onPlace);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, this::onBreak);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::onExplosion);
        NeoForge.EVENT_BUS.addListener(this::onLevelTick);
        NeoForge.EVENT_BUS.addListener(SpawnerCommands::register);
        NeoForge.EVENT_BUS.addListener(SpawnerExtraCommands::register);
        NeoForge.EVENT_BUS.addListener(ProtectionConfirmations::onLogout);
        NeoForge.EVENT_BUS.addListener(ProtectionConfirmations::onServerStopped);
        bus.addListener(this::registerCapabilities);
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Gives every vanilla spawner block entity an item handler, but only on the server and
        // only where SpawnerData tracks the position. Client-side or untracked spawners return
        // null and therefore expose no item capability.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                BlockEntityTypes.MOB_SPAWNER,
                (spawner, side) -> {
                    if (!(spawner.getLevel() instanceof ServerLevel level)) {
                        return null;
                    }
                    SpawnerData.Entry entry = SpawnerData.of(level).get(spawner.getBlockPos());
                    return entry == null ? null : new SpawnerInventoryHandler(entry);
                }
        );
    }

    private void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        SpawnerData data = SpawnerData.of(level);

        // Pending breaks are resolved before data.tick, so entries unregistered by last tick's
        // breaks are already gone when the data ticks.
        finishBreaks(level, data);
        data.tick(level);
        // Uses the shorter of the two periods so the overlay refreshes at least as often as the
        // rotation advances. For example, displayRefreshTicks 20 and rotationTicks 40 give refresh
        // 20, so messages go out on game times divisible by 20.
        int refresh = Math.min(FpsConfig.displayRefreshTicks, FpsConfig.rotationTicks);
        if (!FpsConfig.displayEnabled || level.getGameTime() % refresh != 0L) {
            return;
        }

        for (ServerPlayer player : level.players()) {
            List<Long> positions = data.nearby(player.blockPosition(), FpsConfig.displayRange);
            // Removes spawners in unloaded chunks and spawners this player may not access. Access
            // means owner or moderator permission, as judged by mayAccess.
            positions.removeIf(position -> !level.hasChunkAt(BlockPos.of(position))
                    || !data.get(BlockPos.of(position)).mayAccess(player.getUUID(),
                    player.permissions().hasPermission(Permissions.COMMANDS_MODERATOR)));
            if (positions.isEmpty()) {
                continue;
            }
            int index = rotationIndex(level.getGameTime(), positions.size());
            SpawnerData.Entry entry = data.get(BlockPos.of(positions.get(index)));
            // The position counter appears only when several spawners rotate. For example, index 1
            // of 3 gives "[2/3] ". The § sequences are Minecraft chat formatting codes.
            String text = positions.size() > 1 ? "§7[" + (index + 1) + "/" + positions.size() + "] " : "";
            text += "§b" + entry.displayName() + " §e×" + entry.count;
            if (FpsConfig.showStoredItems) {
                text += " §8| §7Stored Items: §f" + entry.storedItemCount();
            }
            if (FpsConfig.showRedstoneState && entry.redstoneEnabled) {
                text += " §c[RS]";
            }
            player.sendOverlayMessage(Component.literal(text));
        }
    }

    /**
     * Dividing game time by the rotation period counts elapsed periods, and floorMod wraps that
     * count into 0..count-1. Example: gameTime 250, rotationTicks 40, count 3 gives 250/40 = 6,
     * and 6 mod 3 = 0. Math.max guards against a period of zero or less, and count 0 or less
     * yields 0.
     */
    static int rotationIndex(long gameTime, int count) {
        return count <= 0 ? 0 : Math.floorMod(gameTime / Math.max(1, FpsConfig.rotationTicks), count);
    }

    /**
     * Remove tracked spawner blocks from the blocks affected by the explosion.
     */
    private void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            protectExplosion(event.getAffectedBlocks(), SpawnerData.of(level));
        }
    }

    /**
     * Edits the explosion's affected-block list in place, so every position with a tracked entry
     * survives the blast. When protection is off, the list is left untouched.
     */
    public static void protectExplosion(List<BlockPos> blocks, SpawnerData data) {
        if (FpsConfig.protectFromExplosions) {
            blocks.removeIf(pos -> data.get(pos) != null);
        }
    }

    /**
     * Removing the level's whole map means each recorded break is handled exactly once. A break is
     * skipped when the same entry is still registered and the block is still a spawner, because
     * the block survived the break event and nothing should drop.
     */
    void finishBreaks(ServerLevel level, SpawnerData data) {
        Map<Long, PendingBreak> pending = pendingBreaks.remove(level);
        if (pending == null) {
            return;
        }
        for (PendingBreak broken : pending.values()) {
            if (data.get(broken.position) == broken.entry
                    && level.getBlockState(broken.position).is(Blocks.SPAWNER)) {
                continue;
            }
            // The entry is removed only if the position still maps to this exact entry. A
            // different entry created there since stays registered.
            if (data.get(broken.position) == broken.entry) {
                data.remove(broken.position);
            }
            // Marking the entry inactive makes ProtectionConfirmations.request refuse it, since
            // that method requires entry.active.
            broken.entry.active = false;
            dropBreakItems(broken.entry, broken.creative, broken.unpack,
                    stack -> Block.popResource(level, broken.position, stack));
        }
    }

    /**
     * Drops stored items first, then the spawners. Unpacked drops and excess spawners are dropped
     * as items, while a normal survival break yields one packed item that carries the entry. A
     * creative break without unpacking drops no spawner item.
     */
    static void dropBreakItems(
            SpawnerData.Entry entry,
            boolean creative,
            boolean unpack,
            Consumer<ItemStack> drop
    ) {
        entry.enforceStackLimit();
        // Excess spawners force a full unpack.
        unpack = unpack || entry.excessSpawners > 0;
        for (int slot = 0; slot < entry.inventory.getContainerSize(); slot++) {
            ItemStack stored = entry.inventory.getItem(slot);
            // Each slot is split into stacks no larger than 64 or the item's own maximum. For
            // example, 150 items with a maximum of 64 drop as 64, 64 and 22, and 40 items with a
            // maximum of 16 drop as 16, 16 and 8. Empty slots have count 0 and drop nothing.
            int limit = Math.min(64, stored.getMaxStackSize());
            int remaining = stored.getCount();
            while (remaining > 0) {
                drop.accept(stored.copyWithCount(Math.min(limit, remaining)));
                remaining -= limit;
            }
        }
        // Storage is emptied after every slot has been copied out, so the entry holds no items
        // once its drops exist.
        entry.inventory.clearContent();
        if (unpack) {
            SpawnerItems.dropUnpacked(entry, drop);
            // Drop excess spawners in stacks of at most 64.
            while (entry.excessSpawners > 0) {
                // Example: 150 excess spawners drop as 64, 64 and 22. Each drop is subtracted
                // through removeExcessSpawners until the count reaches 0, and the cast is safe
                // because the value is capped at 64.
                int amount = (int) Math.min(64L, entry.excessSpawners);
                drop.accept(SpawnerItems.createRegular(entry.kind, amount));
                entry.removeExcessSpawners(amount);
            }
        } else if (!creative) {
            drop.accept(SpawnerItems.packed(entry));
        }
    }

    /**
     * Place a mod spawner item: create an entry, assign its number and
     * neutralize the vanilla spawner block entity.
     */
    private void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only server-side spawner placements made by a server player are handled. Placements by
        // other entities pass through untouched.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !event.getPlacedBlock().is(Blocks.SPAWNER)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The main hand is checked first. The offhand is used only if the main-hand item is not a
        // mod spawner item.
        ItemStack held = player.getMainHandItem();
        SpawnerType kind = SpawnerItems.kind(held);
        if (kind == null) {
            held = player.getOffhandItem();
            kind = SpawnerItems.kind(held);
        }
        if (kind == null) {
            return;
        }
        // Canceling the event prevents the placement itself, not just the entry.
        if (!FpsConfig.isEnabled(kind)) {
            player.sendOverlayMessage(Component.literal(
                    "§cThis spawner type is disabled in the server config."));
            event.setCanceled(true);
            return;
        }
        int count = SpawnerItems.count(held);
        // With stacking disabled, a packed item holding more than one spawner cannot be placed at
        // all.
        if (!FpsConfig.stackingEnabled && count > 1) {
            player.sendOverlayMessage(Component.literal(
                    "§cThis packed stack exceeds the configured stacking limit."));
            event.setCanceled(true);
            return;
        }

        // The entry starts with the item's count, the current game time and the placer as owner.
        // The held item is then passed to SpawnerItems.restore together with the new entry.
        SpawnerData.Entry entry = SpawnerData.of(level).add(
                event.getPos(), kind, count, level.getGameTime(), player.getUUID());
        SpawnerItems.restore(held, entry);
        // SpawnerData from every server level is collected, so number assignment covers all
        // dimensions. It is also told whether the item already carried a saved number.
        List<SpawnerData> dimensions = new ArrayList<>();
        for (ServerLevel dimension : player.level().getServer().getAllLevels()) {
            dimensions.add(SpawnerData.of(dimension));
        }
        SpawnerData.assignNumber(dimensions, entry, SpawnerItems.hasSavedNumber(held));
        SpawnerData.of(level).setDirty();

        neutralizeVanillaSpawner(level, event.getPos());
    }

    /**
     * Strip the vanilla spawner block entity down to an empty spawner with a
     * spawn count of zero so it can never spawn mobs on its own.
     */
    static void neutralizeVanillaSpawner(ServerLevel level, BlockPos pos) {
        // Reads the spawner's state as NBT through TagValueOutput. If it already has spawn count
        // 0, an empty entity and no spawn potentials, the method returns early, so repeated
        // interactions cause no extra block updates. Otherwise it writes those empty values,
        // reloads them, marks the block entity changed and sends a block update so clients receive
        // the new data.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof SpawnerBlockEntity spawner)) {
            return;
        }
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        spawner.getSpawner().save(output);
        CompoundTag data = output.buildResult();
        boolean clean = data.getShortOr("SpawnCount", (short) 0) == 0
                && data.getCompoundOrEmpty("SpawnData").getCompoundOrEmpty("entity").isEmpty()
                && data.getListOrEmpty("SpawnPotentials").isEmpty();
        if (clean) {
            return;
        }
        CompoundTag spawnData = new CompoundTag();
        spawnData.put("entity", new CompoundTag());
        data.put("SpawnData", spawnData);
        data.put("SpawnPotentials", new ListTag());
        data.putShort("SpawnCount", (short) 0);
        spawner.getSpawner().load(level, pos, TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), data));
        spawner.setChanged();
        level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_CLIENTS);
    }

    /**
     * Only tracked spawners are handled. Sneaking with an item that is not a mod spawner returns
     * without canceling, leaving the normal sneak interaction to run.
     */
    private void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!serverLevel.getBlockState(pos).is(Blocks.SPAWNER)) {
            return;
        }
        SpawnerData.Entry entry = SpawnerData.of(serverLevel).get(pos);
        if (entry == null) {
            return;
        }
        Player player = event.getEntity();
        ItemStack held = player.getItemInHand(event.getHand());
        if (player.isShiftKeyDown() && SpawnerItems.kind(held) == null) {
            return;
        }
        if (!entry.mayAccess(player.getUUID(), player.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))) {
            player.sendOverlayMessage(Component.literal("§cOnly the owner may use this spawner."));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        SpawnerType kind = SpawnerItems.kind(held);
        // Stacking needs a non-empty main hand and a held spawner item whose kind equals the
        // entry's kind. The torch toggle is checked first below, so toggling takes precedence.
        boolean mainHandHasItem = !player.getMainHandItem().isEmpty();
        // Stacking: held spawner of the same type (count 1, or all with shift).
        boolean stacking = mainHandHasItem && kind == entry.kind;
        // Redstone control: held redstone torch toggles redstone requirement.
        boolean toggleRedstone = FpsConfig.allowRedstoneToggle
                && mainHandHasItem
                && held.is(Items.REDSTONE_TORCH);
        // Anything else opens the storage menu.
        boolean opening = !stacking && !toggleRedstone;
        // Every interaction neutralizes the vanilla spawner data.
        neutralizeVanillaSpawner(serverLevel, pos);

        if (toggleRedstone) {
            entry.redstoneEnabled = !entry.redstoneEnabled;
            SpawnerData.of(serverLevel).setDirty();
            player.sendOverlayMessage(Component.literal(entry.redstoneEnabled
                    ? "§cRedstone Control: On (Signal Required)"
                    : "§aRedstone Control: Off"));
        } else if (stacking) {
            if (!FpsConfig.isEnabled(entry.kind) || !FpsConfig.stackingEnabled) {
                player.sendOverlayMessage(Component.literal(
                        "§cStacking this spawner type is disabled in the server config."));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                return;
            }
            // Stacking is all or nothing: nothing is added unless the whole needed amount fits.
            // Example: max stack 64 and count 60 give available 4, so sneaking with 5 regular
            // spawners gives add 4, which is not equal to 5, and the rejection message is shown.
            int available = FpsConfig.maxSpawnerStack - entry.count;
            // A held item counts as packed when it holds more than one spawner or carries excess
            // spawners. Such an item adds its full stored count at once, while a regular item adds
            // 1, or the whole held stack while sneaking.
            boolean packed = SpawnerItems.count(held) > 1 || SpawnerItems.excess(held) > 0;
            int needed = packed ? SpawnerItems.count(held)
                    : (player.isShiftKeyDown() ? held.getCount() : 1);
            int add = Math.min(available, needed);
            if (add == needed && add > 0) {
                entry.count += add;
                entry.excessSpawners += SpawnerItems.excess(held);
                if (!player.getAbilities().instabuild) {
                    // A packed item is consumed as a single item, and regular spawners are
                    // consumed one per spawner added. Creative players keep their items.
                    held.shrink(packed ? 1 : needed);
                }
                SpawnerData.of(serverLevel).setDirty();
                player.sendOverlayMessage(Component.literal(
                        "+" + add + " " + entry.kind.id.toUpperCase(Locale.ROOT)
                                + " | Stack: " + entry.count + "/" + FpsConfig.maxSpawnerStack));
                serverLevel.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.4F, 1.3F);
            } else {
                player.sendOverlayMessage(Component.literal(
                        "Spawner stack cannot accept this amount (limit: " + FpsConfig.maxSpawnerStack + ")."));
            }
        } else if (opening && player instanceof ServerPlayer serverPlayer) {
            // The title is built when the menu opens, so it shows the count and stored items at
            // that moment. The paged menu receives the entry itself along with the level and
            // position.
            serverPlayer.openMenu(new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.literal("§b" + entry.displayName() + " §8| §e×" + entry.count
                            + " §8| §7Items: §f" + entry.storedItemCount());
                }

                @Override
                public AbstractContainerMenu createMenu(int id, Inventory inventory, Player viewer) {
                    return new SpawnerPagedMenu(id, inventory, entry, serverLevel, pos);
                }
            });
        } else if (opening) {
            player.sendOverlayMessage(Component.literal("Spawner x" + entry.count + " (" + entry.hourly() + "/h)"));
        }
        // Every path that gets this far cancels the event with SUCCESS, so the vanilla interaction
        // does not also run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private void onBreak(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The warning is taken out before any checks, so it can be used at most once and is
        // cleared by any break event from this player.
        BreakWarning warning = breakWarnings.remove(event.getPlayer());
        if (!event.getState().is(Blocks.SPAWNER)) {
            return;
        }
        SpawnerData data = SpawnerData.of(level);
        SpawnerData.Entry entry = data.get(event.getPos());
        if (entry == null) {
            return;
        }
        event.setNotifyClient(true);
        Player player = event.getPlayer();
        if (!entry.mayAccess(player.getUUID(), player.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))) {
            player.sendOverlayMessage(Component.literal("§cOnly the owner may break this spawner."));
            event.setCanceled(true);
            return;
        }
        // Unpacking is chosen whenever the spawner holds items or excess spawners, and the same
        // flag decides whether filled-spawner protection applies.
        boolean unpack = entry.storedItemCount() > 0 || entry.excessSpawners > 0;
        if (FpsConfig.protectFilledSpawners && unpack) {
            // A filled spawner requires a repeated break within 200 ticks.
            long elapsed = warning == null ? -1L : level.getGameTime() - warning.tick;
            // The second break counts only if it matches the warning's level, position, entry and
            // player, and only if elapsed is 0 to 200 ticks. Example: a warning at tick 1000 and a
            // break at 1150 gives elapsed 150, which passes. A break at 1250 gives 250, so a fresh
            // warning replaces the old one and the break is canceled again.
            if (warning == null
                    || warning.level != level
                    || !warning.position.equals(event.getPos())
                    || warning.entry != entry
                    || !warning.player.equals(player.getUUID())
                    || elapsed < 0
                    || elapsed > 200L) {
                breakWarnings.put(player, new BreakWarning(
                        level, event.getPos().immutable(), entry, player.getUUID(), level.getGameTime()));
                player.sendOverlayMessage(Component.literal(
                        "§cStorage not empty. Break again within 10s to drop everything."));
                event.setCanceled(true);
                return;
            }
        }
        // Drops are produced on the next level tick, once the block is gone.
        pendingBreaks.computeIfAbsent(level, key -> new HashMap<>()).put(
                event.getPos().asLong(),
                new PendingBreak(event.getPos().immutable(), entry, player.isCreative(), unpack));
    }

    /**
     * Captures the creative flag and unpack choice at break time, because finishBreaks runs a tick
     * later. By then the block is gone, and the entry may be gone too.
     */
    private record PendingBreak(
            BlockPos position, SpawnerData.Entry entry, boolean creative, boolean unpack) {
    }

    private record BreakWarning(
            ServerLevel level, BlockPos position, SpawnerData.Entry entry, UUID player, long tick) {
    }
}
