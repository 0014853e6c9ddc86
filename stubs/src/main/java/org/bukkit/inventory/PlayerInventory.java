// Stand-in for the Paper API (org.bukkit.inventory.PlayerInventory), written from the plugin's calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory extends Inventory {
    /** 36 slots, index equal to slot number; empty slots are null. */
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    /** Returns what did not fit, by argument index; empty when everything fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
