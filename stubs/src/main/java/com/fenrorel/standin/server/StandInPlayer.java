// Stand-in for the Paper server: a player (no client behind it), driven by the console.
package com.fenrorel.standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One object per session, as on a real server: after a quit the object stays offline, and the next
 * join makes a new one that keeps op, permissions and inventory. Messages received while online are
 * recorded as plain text (with the commands of their clicks) and printed as `[<name>] <text>`.
 */
public final class StandInPlayer implements Player, InventoryHolder {
    private final StandInServer server;
    private final UUID uniqueId;
    private final String name;
    private final StandInPlayerInventory inventory;
    private final StandInInventory crafting;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile StandInInventoryView menu;

    StandInPlayer(StandInServer server, UUID uniqueId, String name) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.name = name;
        this.inventory = new StandInPlayerInventory(this);
        this.crafting = new StandInInventory(this, 5, Component.text("Crafting"));
    }

    /** A new session of a player who was here before: op, permissions and inventory carry over. */
    void takeOver(StandInPlayer previous) {
        op = previous.op;
        permissions.putAll(previous.permissions);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, previous.inventory.getItem(slot));
        }
    }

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
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An explicit permission value, as a permission plugin would set it. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public void unsetPermission(String permission) {
        permissions.remove(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissions().has(op, permissions, permission);
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public void sendMessage(Component message) {
        receive(Text.withClicks(message));
    }

    /** Nothing reaches a player who is no longer online. */
    private void receive(String line) {
        if (!online) {
            return;
        }
        messages.add(line);
        server.print("[" + name + "] " + line);
    }

    /** Every message received in this session, as printed (without the name prefix). */
    public List<String> messages() {
        return messages;
    }

    /** Text starting with `/` runs a command; other text is chat (AsyncChatEvent). */
    @Override
    public void chat(String message) {
        server.chat(this, message);
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Empty: Paper resends the inventory to the client here, and this player has no client.
     */
    @Override
    public void updateInventory() {
    }

    /** Replaces the open menu and prints it; null (and nothing opens) for a player no longer online. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Fires no InventoryOpenEvent, and the replaced menu gets no InventoryCloseEvent, unlike
        // Paper.
        if (!online) {
            return null;
        }
        StandInInventoryView view = new StandInInventoryView(this, inventory, this.inventory);
        menu = view;
        server.printMenu(this, inventory);
        return view;
    }

    /**
     * Fires no InventoryCloseEvent, unlike Paper; it only prints a line when a menu was open.
     */
    @Override
    public void closeInventory() {
        if (menu != null) {
            menu = null;
            server.print("[" + name + "] menu closed");
        }
    }

    /** The open menu, or the player's own crafting grid over their inventory when none is open. */
    @Override
    public StandInInventoryView getOpenInventory() {
        StandInInventoryView open = menu;
        return open != null ? open : new StandInInventoryView(this, crafting, inventory);
    }

    /** The open menu, or null. */
    public StandInInventoryView openMenu() {
        return menu;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
