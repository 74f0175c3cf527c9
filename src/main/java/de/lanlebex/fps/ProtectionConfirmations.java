/*
 * Two-step owner confirmation for changing a spawner's owner protection, kept in a static map with
 * at most one request per owner UUID. request records the entry, its name, its current protection
 * and the wanted value. A later confirm applies the change only if the request is unexpired and
 * nothing about the entry changed meanwhile. Requests are dropped on logout or when the server
 * stops.
 */
package de.lanlebex.fps;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

final class ProtectionConfirmations {
    private static final Map<UUID, Request> requests = new HashMap<>();

    private ProtectionConfirmations() {
    }

    /**
     * Expired requests from all owners are purged first. A new request is stored only for an
     * active entry owned by the caller, and it replaces any earlier request from that owner.
     */
    static boolean request(UUID owner, SpawnerData.Entry entry, boolean enabled, long now) {
        requests.entrySet().removeIf(request -> request.getValue().expired(now));
        if (entry.active && owner.equals(entry.owner)) {
            requests.put(owner, new Request(
                    entry, entry.displayName(), entry.ownerProtected, enabled, now,
                    TimeUnit.SECONDS.toNanos(FpsConfig.protectionConfirmationSeconds)));
            return true;
        }
        return false;
    }

    static boolean confirm(UUID owner, SpawnerData.Entry entry, boolean enabled, long now) {
        // The request is removed before any check, so a confirmation attempt always uses it up,
        // even when it fails.
        Request request = requests.remove(owner);
        // Fails if the request expired, points to another entry, asked for a different value, or
        // if the entry's protection or display name changed since the request. Only when all
        // checks pass is setOwnerProtection called, and its result is returned.
        return request != null && !request.expired(now)
                && request.entry == entry && request.requested == enabled
                && request.current == entry.ownerProtected && request.name.equals(entry.displayName())
                && entry.setOwnerProtection(owner, enabled);
    }

    static void clear(UUID owner) {
        requests.remove(owner);
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity().getUUID());
    }

    static void onServerStopped(ServerStoppedEvent event) {
        requests.clear();
    }

    private record Request(
            SpawnerData.Entry entry,
            String name,
            boolean current,
            boolean requested,
            long created,
            long timeout
    ) {
        boolean expired(long now) {
            return now - created > timeout;
        }
    }
}
