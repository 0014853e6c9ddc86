// Stand-in for the Paper API (org.bukkit.Server), written from the plugin's calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    /** Null when the player is offline. */
    Player getPlayer(UUID id);

    /** Never null. */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** Never null; an unknown name is neither online nor has played before. */
    OfflinePlayer getOfflinePlayer(String name);

    /** Null unless the server has seen that name; never looks it up elsewhere. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    Collection<? extends Player> getOnlinePlayers();

    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    boolean isPrimaryThread();

    /** The inventory's getHolder() returns this same owner. */
    Inventory createInventory(InventoryHolder owner, int size, Component title);

    /** Null when no plugin declares the command. */
    PluginCommand getPluginCommand(String name);
}
