// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet, written for this mod's calls.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(String permission);
}
