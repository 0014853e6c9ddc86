// Stand-in for the Paper server: what a player has open (a menu or their own crafting grid) over their inventory.
package com.fenrorel.standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Raw slots number the top inventory first, then the player's storage (9-35, then hotbar 0-8). */
public record StandInInventoryView(StandInPlayer player, Inventory top, StandInPlayerInventory bottom)
        implements InventoryView {

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    /** The inventory and slot index a raw slot addresses, or null outside both. */
    Slot slot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot >= 0 && rawSlot < topSize) {
            return new Slot(top, rawSlot);
        }
        int inBottom = rawSlot - topSize;
        if (inBottom >= 0 && inBottom < StandInPlayerInventory.STORAGE) {
            return new Slot(bottom, inBottom < 27 ? inBottom + 9 : inBottom - 27);
        }
        return null;
    }

    record Slot(Inventory inventory, int index) {
    }
}
