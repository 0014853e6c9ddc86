// Stand-in for the Paper API (org.bukkit.Bukkit), written from the plugin's calls.
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Replaces the server the static calls delegate to; null clears it. */
    public static void setServer(Server newServer) {
        // Bukkit throws on a second set; this stub replaces.
        server = newServer;
    }

    public static Server getServer() {
        return server;
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server().createInventory(owner, size, title);
    }

    private static Server server() {
        Server current = server;
        if (current == null) {
            throw new IllegalStateException("no server is set");
        }
        return current;
    }
}
