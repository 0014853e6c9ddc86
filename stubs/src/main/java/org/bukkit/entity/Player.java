// Stand-in for the Paper API (org.bukkit.entity.Player), written from the plugin's calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    PlayerInventory getInventory();

    void updateInventory();

    /** Replaces the player's current view. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    InventoryView getOpenInventory();

    /** Text starting with "/" runs as a command. */
    void chat(String message);
}
