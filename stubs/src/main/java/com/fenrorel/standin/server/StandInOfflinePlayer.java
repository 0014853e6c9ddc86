// Stand-in for the Paper server: a player looked up by name or UUID who has never joined.
package com.fenrorel.standin.server;

import org.bukkit.OfflinePlayer;

import java.util.UUID;

/** Neither online nor played before; the name is null when looked up by UUID. */
public record StandInOfflinePlayer(UUID uniqueId, String name) implements OfflinePlayer {
    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean hasPlayedBefore() {
        return false;
    }
}
