// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, written for this mod's calls.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final String name;
    private final UUID uuid;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public AbstractContainerMenu containerMenu;
    public boolean op;
    public boolean sneaking;
    public double x = 0.5, y = 64, z = 0.5;

    protected Player(String name) {
        this.name = name;
        // Always the offline-mode UUID of the name, whereas Minecraft takes the UUID from the
        // player's profile.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public abstract Level level();

    public abstract void sendOverlayMessage(Component message);

    public Component getName() { return Component.literal(name); }
    public UUID getUUID() { return uuid; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public boolean isCreative() { return abilities.instabuild; }
    public boolean isShiftKeyDown() { return sneaking; }
    /**
     * Grants every permission exactly when op is true, ignoring which one is asked, whereas
     * Minecraft answers each permission separately.
     */
    public PermissionSet permissions() { return permission -> op; }
    public ItemStack getMainHandItem() { return inventory.getItem(inventory.selected); }
    public ItemStack getOffhandItem() { return inventory.getItem(Inventory.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double distanceToSqr(double toX, double toY, double toZ) {
        return (x - toX) * (x - toX) + (y - toY) * (y - toY) + (z - toZ) * (z - toZ);
    }
}
