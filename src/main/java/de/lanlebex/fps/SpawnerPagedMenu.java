/*
 * Shows a spawner entry's stored drops as a six-row chest menu, where the top five rows are a
 * window onto one page of the entry's storage and the bottom row holds control buttons, followed
 * by the player's inventory. The inner PageView maps each view slot to a storage slot through the
 * current page field, and asks button() for control stacks, which are cached until the values they
 * show change. clicked handles paging, collect-all and excess collection on the control row, and
 * items can only leave the window. broadcastChanges clamps the page and periodically reopens the
 * screen when the title text changes.
 */
package de.lanlebex.fps;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;

/**
 * Paginated chest view over a spawner's drop inventory.
 * One 45-slot page is shown at a time; bottom control row with previous/next page,
 * hourly info, page count, excess spawners and collect all. The client-facing
 * inventory is a virtual window that reads through to the real storage.
 */
public class SpawnerPagedMenu extends AbstractContainerMenu {
    private static final int COLS = 9;
    private static final int PAGE_SLOTS = SpawnerData.SLOTS_PER_PAGE; // five rows hold items
    /**
     * The storage must hold PAGE_SLOTS times this many slots, which the constructor checks, so any
     * page index below this count maps to real storage slots.
     */
    private static final int PAGE_COUNT = FpsConfig.HARD_MAX_PAGES;

    private final Container storage;
    private final Inventory playerInventory;
    /**
     * Shared by all 54 chest slots; it reads the page field on every access, so changing page
     * re-targets every slot at once.
     */
    private final PageView view = new PageView();
    private final SpawnerData.Entry entry;

    /**
     * Zero-based; broadcastChanges pulls it back below pageCount() when the page count shrinks.
     */
    private int page = 0;
    /**
     * Counts broadcastChanges calls since the last title check.
     */
    private int titleRefreshTicks;
    /**
     * Last title sent to the client, compared so the screen is reopened only when the text
     * actually differs.
     */
    private String displayedTitle;
    private final ServerLevel level;
    private final BlockPos position;

    private final ItemStack previousButton = named(Items.ARROW, "§ePrevious Page");
    private final ItemStack nextButton = named(Items.SPECTRAL_ARROW, "§aNext Page");
    private ItemStack productionButton = ItemStack.EMPTY;
    private ItemStack pageButton = ItemStack.EMPTY;
    private ItemStack collectButton = ItemStack.EMPTY;
    private ItemStack excessButton = ItemStack.EMPTY;
    /**
     * Cache keys for the lazily built buttons; button() rebuilds a stack only when a shown value
     * differs from its key, so repeated getItem calls return the same stack.
     */
    private long buttonExcess = -1;
    private long buttonRate = Long.MIN_VALUE;
    private int buttonCount = -1;
    private int buttonBaseRate = -1;
    private String pageSignature = "";

    /**
     * Without a level and position, stillValid falls back to the storage's own validity check.
     */
    public SpawnerPagedMenu(int id, Inventory player, SpawnerData.Entry entry) {
        this(id, player, entry, null, null);
    }

    public SpawnerPagedMenu(int id, Inventory player, SpawnerData.Entry entry, ServerLevel level, BlockPos position) {
        super(MenuType.GENERIC_9x6, id);
        this.entry = entry;
        entry.enforceStackLimit();
        this.storage = entry.inventory;
        this.playerInventory = player;
        this.level = level;
        // Stored as an immutable copy so later changes to a mutable position passed in cannot move
        // the menu's target.
        this.position = position == null ? null : position.immutable();
        this.displayedTitle = currentTitle();
        // Throws if the storage is smaller than every possible page combined, which keeps page *
        // PAGE_SLOTS + slot in range.
        checkContainerSize(storage, PAGE_SLOTS * PAGE_COUNT);
        // Paired with stopOpen in removed().
        storage.startOpen(player.player);

        // Builds 54 view slots: indices 0 to 44 are the page, 45 to 53 the control row, on an
        // 18-pixel grid.
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < COLS; c++) {
                int index = r * COLS + c;
                // The slot index equals the view index, so menu slot ids 0 to 53 match view slots;
                // clicked relies on this, with 50 and 51 being PAGE_SLOTS + 5 and + 6 for 45 page
                // slots.
                addSlot(new Slot(view, index, 8 + c * 18, 18 + r * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return false;
                    }

                    @Override
                    public boolean mayPickup(Player p) {
                        // Control-row slots can never be picked up, only page slots.
                        return this.index < PAGE_SLOTS && super.mayPickup(p);
                    }
                });
            }
        }
        // Player main inventory (inventory indices 9 to 35) becomes menu slots 54 to 80, and the
        // hotbar (0 to 8) becomes 81 to 89.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) addSlot(new Slot(player, c + r * 9 + 9, 8 + c * 18, 140 + r * 18));
        }
        for (int c = 0; c < 9; c++) addSlot(new Slot(player, c, 8 + c * 18, 198));
    }

    private enum ControlButton { PREV, NEXT, INFO, PAGE, EXCESS, COLLECT }

    private ItemStack button(ControlButton control) {
        if (control == ControlButton.PREV) return previousButton;
        if (control == ControlButton.NEXT) return nextButton;
        if (control == ControlButton.EXCESS) {
            entry.enforceStackLimit();
            // With no excess the slot shows as empty, and clicked also ignores it.
            if (entry.excessSpawners <= 0) return ItemStack.EMPTY;
            if (buttonExcess != entry.excessSpawners) {
                excessButton = named(Items.ENDER_CHEST, "§dExcess Spawners: " + entry.excessSpawners);
                excessButton.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("Type: " + entry.typeName()),
                        Component.literal("Click to collect"),
                        Component.literal("Leftovers stay stored"))));
                buttonExcess = entry.excessSpawners;
            }
            return excessButton;
        }
        if (control == ControlButton.INFO) {
            long rate = entry.hourly();
            int baseRate = FpsConfig.hourly(entry.kind);
            // The base rate comes from the config, so a config change alone also triggers a
            // rebuild.
            if (rate != buttonRate || entry.count != buttonCount || baseRate != buttonBaseRate) {
                productionButton = named(Items.PAPER, "§bProduction");
                productionButton.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("Type: " + entry.typeName()),
                        Component.literal("Spawners: " + entry.count),
                        Component.literal("Each: " + baseRate + "/h"),
                        Component.literal("Total: " + formatRate(rate, "h")),
                        Component.literal(formatRate(rate / 60.0, "min")),
                        Component.literal(formatRate(rate / 3600.0, "s")),
                        Component.literal("At 20 TPS"))));
                buttonRate = rate;
                buttonCount = entry.count;
                buttonBaseRate = baseRate;
            }
            return productionButton;
        }
        if (control == ControlButton.PAGE) {
            // The signature joins page, page count and used slots, e.g. "1:3:70", so a change in
            // any of them rebuilds the page button.
            String signature = page + ":" + pageCount() + ":" + entry.usedSlots();
            if (!signature.equals(pageSignature)) {
                pageButton = named(Items.BOOK, "§bPage " + (page + 1) + "/" + pageCount());
                pageButton.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("Used Slots: " + entry.usedSlots() + "/" + pageCount() * PAGE_SLOTS))));
                pageSignature = signature;
            }
            return pageButton;
        }
        // Only COLLECT reaches here; it is hidden entirely when collect-all is disabled.
        if (!FpsConfig.collectAllEnabled) return ItemStack.EMPTY;
        if (collectButton.isEmpty()) {
            collectButton = named(Items.CHEST, "§aCollect All");
            collectButton.set(DataComponents.LORE,
                    new ItemLore(List.of(Component.literal("Collect from all pages"), Component.literal("Leftovers stay stored"))));
        }
        return collectButton;
    }

    /**
     * At 9 or more the amount is shown in blocks, dividing by 9; e.g. 96/h gives "≈ 10.67
     * blocks/h", while 96/60 = 1.6 stays "≈ 1.60 <type>/min".
     */
    private String formatRate(double items, String period) {
        boolean blocks = items >= 9.0;
        return String.format(Locale.ROOT, "≈ %,.2f %s/%s",
                blocks ? items / 9.0 : items, blocks ? "blocks" : entry.typeName(), period);
    }

    private static ItemStack named(Item type, String name) {
        ItemStack stack = new ItemStack(type);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /**
     * At least the configured page count, growing to cover pages already in use, capped at the
     * hard maximum; e.g. maxPages 2, usedPages 3, cap 5 gives 3.
     */
    private int pageCount() {
        return Math.min(PAGE_COUNT, Math.max(FpsConfig.maxPages, entry.usedPages()));
    }

    private String currentTitle() {
        entry.enforceStackLimit();
        return "§b" + entry.displayName() + " §8| §e×" + entry.count
                + " §8| §7Items: §f" + entry.storedItemCount();
    }

    @Override
    public void broadcastChanges() {
        entry.enforceStackLimit();
        // Done before the sync so the view never reads beyond the last page; e.g. page 4 with
        // three pages becomes 2.
        page = Math.min(page, pageCount() - 1);
        super.broadcastChanges();
        // The title is rebuilt only once every titleRefreshTicks calls.
        if (++titleRefreshTicks < FpsConfig.titleRefreshTicks) return;
        titleRefreshTicks = 0;
        // Only while this menu is the player's open one and nothing is on the cursor.
        if (playerInventory.player instanceof ServerPlayer player && player.containerMenu == this && getCarried().isEmpty()) {
            String title = currentTitle();
            if (!title.equals(displayedTitle)) {
                player.connection.send(new ClientboundOpenScreenPacket(containerId, getType(), Component.literal(title)));
                // Reopening the screen gives the client a fresh, empty menu, so all slots are
                // resent.
                broadcastFullState();
                displayedTitle = title;
            }
        }
    }

    private void changePage(int next) {
        // Out-of-range requests are ignored.
        if (next < 0 || next >= pageCount()) return;
        // Same page needs no resync; a real change resends everything because every page slot now
        // maps to other storage slots.
        if (next == page) return;
        page = next;
        broadcastFullState();
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput click, Player player) {
        if (!stillValid(player)) return;
        if (slotId == 50) {
            // Only a plain pickup click acts; any other click still returns here, so the button
            // stack cannot be taken.
            if (click == ContainerInput.PICKUP && entry.excessSpawners > 0) {
                if (!getCarried().isEmpty()) {
                    player.sendOverlayMessage(Component.literal("Empty your cursor first."));
                    return;
                }
                int collected = collectExcess();
                player.sendOverlayMessage(Component.literal("Collected " + collected + " excess spawners."));
                // Pushes the changed player inventory and the updated buttons at once.
                broadcastChanges();
            }
            return;
        }
        if (slotId == 51) {
            if (click == ContainerInput.PICKUP && FpsConfig.collectAllEnabled) {
                if (!getCarried().isEmpty()) {
                    player.sendOverlayMessage(Component.literal("Empty your cursor first."));
                    return;
                }
                int collected = collectAll();
                player.sendOverlayMessage(Component.literal("Collected " + collected + " items."));
                broadcastChanges();
            }
            return;
        }
        // Previous sits at 45 and next at 53; the resulting index is range-checked by changePage.
        if (slotId == PAGE_SLOTS || slotId == PAGE_SLOTS + COLS - 1) {
            if (click == ContainerInput.PICKUP) changePage(page + (slotId == PAGE_SLOTS ? -1 : 1));
            return;
        }
        if (slotId >= PAGE_SLOTS && slotId < COLS * 6) return; // other control-row slots
        super.clicked(slotId, button, click, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // A null player skips the validity check.
        if (player != null && !stillValid(player)) return ItemStack.EMPTY;
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack original = current.copy();
        // Only page slots can be shift-clicked out; control-row slots fall through to the empty
        // result.
        if (index < PAGE_SLOTS) {
            // chest → player: the virtual view must not sit in the target range
            if (moveItemStackTo(current, 6 * COLS, slots.size(), true)) {
                // slot.set writes through the view to the storage slot of the current page.
                if (current.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
                return original;
            }
            return ItemStack.EMPTY;
        }
        // player → chest is not supported
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // An inactive entry closes the menu at once.
        if (!entry.active) return false;
        if (level == null) return storage.stillValid(player);
        // Requires the same level, a loaded chunk, a spawner block still at the position, the
        // registry still mapping it to this very entry object, a distance within 8 blocks of the
        // block centre (64 squared), and the entry's access check.
        return player != null && player.level() == level && level.hasChunkAt(position) && level.getBlockState(position).is(Blocks.SPAWNER)
                && SpawnerData.of(level).get(position) == entry
                && player.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5) <= 64
                && entry.mayAccess(player.getUUID(), player.permissions().hasPermission(Permissions.COMMANDS_MODERATOR));
    }

    /**
     * Walks the whole storage, not just the current page; each stack is copied, merged into the
     * player slots, and only the amount that fit is removed, e.g. 64 coal with room for 20 leaves
     * 44 stored. Returns 0 while the cursor holds an item.
     */
    int collectAll() {
        if (!entry.active || !getCarried().isEmpty()) return 0;
        int total = 0;
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack current = storage.getItem(i);
            if (current.isEmpty()) continue;
            ItemStack remaining = current.copy();
            moveItemStackTo(remaining, 6 * COLS, slots.size(), true);
            int moved = current.getCount() - remaining.getCount();
            if (moved > 0) {
                storage.removeItem(i, moved);
                total += moved;
            }
        }
        return total;
    }

    /**
     * Hands out excess spawners in stacks of at most 64 until none remain or nothing fits; e.g.
     * 100 excess with room for 70 moves 64, then 6 of 36, then 0 of 30, stops, and returns 70.
     */
    int collectExcess() {
        if (!entry.active || !getCarried().isEmpty()) return 0;
        entry.enforceStackLimit();
        int total = 0;
        while (entry.excessSpawners > 0) {
            // The cast cannot overflow because the value is at most 64.
            int amount = (int) Math.min(64, entry.excessSpawners);
            ItemStack remaining = SpawnerItems.createRegular(entry.kind, amount);
            moveItemStackTo(remaining, 6 * COLS, slots.size(), true);
            int moved = amount - remaining.getCount();
            if (moved == 0) break;
            entry.removeExcessSpawners(moved);
            total += moved;
        }
        return total;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        storage.stopOpen(player);
    }

    /** Virtual page window over the spawner's storage. */
    private class PageView implements Container {
        /**
         * 45 page slots plus the 9-slot control row.
         */
        @Override public int getContainerSize() { return PAGE_SLOTS + COLS; }
        /**
         * Reflects the whole storage, not just the shown page.
         */
        @Override public boolean isEmpty() { return storage.isEmpty(); }

        @Override
        public ItemStack getItem(int slot) {
            if (slot < 0 || slot >= PAGE_SLOTS + COLS) return ItemStack.EMPTY;
            // Offsets by the page; e.g. page 2, slot 3 reads storage slot 93.
            if (slot < PAGE_SLOTS) return storage.getItem(page * PAGE_SLOTS + slot);
            if (slot == PAGE_SLOTS) return button(ControlButton.PREV);
            if (slot == PAGE_SLOTS + COLS - 1) return button(ControlButton.NEXT);
            if (slot == PAGE_SLOTS + 2) return button(ControlButton.INFO);
            if (slot == PAGE_SLOTS + 4) return button(ControlButton.PAGE);
            if (slot == PAGE_SLOTS + 5) return button(ControlButton.EXCESS);
            if (slot == PAGE_SLOTS + 6) return button(ControlButton.COLLECT);
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // Control-row slots yield nothing, so their stacks are never removed.
            return slot >= 0 && slot < PAGE_SLOTS ? storage.removeItem(page * PAGE_SLOTS + slot, amount) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack removed = slot >= 0 && slot < PAGE_SLOTS ? storage.removeItemNoUpdate(page * PAGE_SLOTS + slot) : ItemStack.EMPTY;
            // The no-update storage call does not mark it changed, so that is done here when
            // something was taken.
            if (!removed.isEmpty()) storage.setChanged();
            return removed;
        }

        @Override
        public void setItem(int slot, ItemStack item) {
            // Writes to the control row are dropped.
            if (slot >= 0 && slot < PAGE_SLOTS) storage.setItem(page * PAGE_SLOTS + slot, item);
        }

        @Override public void setChanged() { storage.setChanged(); }
        @Override public boolean stillValid(Player p) { return storage.stillValid(p); }
        /**
         * A no-op, so clearing the view can never wipe the storage.
         */
        @Override public void clearContent() {}
    }
}
