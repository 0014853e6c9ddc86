// Stand-in for the Paper API (org.bukkit.OfflinePlayer), written from the plugin's calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** May be null for a player who never joined. */
    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();
}
