// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: the one permission the mod checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final String COMMANDS_MODERATOR = "commands.moderator";

    private Permissions() {
    }
}
