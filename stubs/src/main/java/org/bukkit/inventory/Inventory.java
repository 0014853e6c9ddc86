// Stand-in for the Paper API (org.bukkit.inventory.Inventory), written from the plugin's calls.
package org.bukkit.inventory;

public interface Inventory {
    /** A null item clears the slot. */
    void setItem(int index, ItemStack item);

    ItemStack getItem(int index);

    int getSize();

    InventoryHolder getHolder();

    void clear();
}
