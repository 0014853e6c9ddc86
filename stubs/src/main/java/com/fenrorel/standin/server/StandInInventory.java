// Stand-in for the Paper server: an inventory (menus from createInventory, and a player's crafting grid).
package com.fenrorel.standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots holding copies: setItem stores a copy, getItem returns one, empty slots read as null. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title == null ? Component.empty() : title;
        this.slots = new ItemStack[size];
    }

    static ItemStack copy(ItemStack item) {
        return Text.isEmpty(item) ? null : item.clone();
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = copy(item);
    }

    @Override
    public ItemStack getItem(int index) {
        // A copy: editing it leaves the slot unchanged, while Paper's item mirrors the slot.
        return copy(slots[index]);
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    public Component title() {
        return title;
    }
}
