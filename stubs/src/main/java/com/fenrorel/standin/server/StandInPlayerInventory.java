// Stand-in for the Paper server: a player's inventory (36 storage slots, 4 armor slots, off-hand).
package com.fenrorel.standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import java.util.HashMap;

/** Slots 0-8 hotbar, 9-35 main storage, 36-39 armor (boots to helmet), 40 off-hand. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    static final int STORAGE = 36;
    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;

    private final StandInPlayer owner;

    StandInPlayerInventory(StandInPlayer owner) {
        super(owner, 41, Component.text("Inventory"));
        this.owner = owner;
    }

    @Override
    public StandInPlayer getHolder() {
        return owner;
    }

    private ItemStack[] copyOut(int from, int count) {
        ItemStack[] out = new ItemStack[count];
        for (int i = 0; i < count; i++) {
            out[i] = copy(slots[from + i]);
        }
        return out;
    }

    private void copyIn(ItemStack[] items, int from, int count) {
        if (items.length > count) {
            throw new IllegalArgumentException("Contents is larger than " + count + " slots");
        }
        for (int i = 0; i < count; i++) {
            slots[from + i] = i < items.length ? copy(items[i]) : null;
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        return copyOut(0, STORAGE);
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        copyIn(items, 0, STORAGE);
    }

    @Override
    public ItemStack[] getArmorContents() {
        return copyOut(ARMOR, 4);
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        copyIn(items, ARMOR, 4);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = copy(slots[OFF_HAND]);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        slots[OFF_HAND] = copy(item);
    }

    /** Fills similar stacks in storage first, then empty storage slots; what does not fit comes back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            if (Text.isEmpty(item)) {
                continue;
            }
            int remaining = item.getAmount();
            int max = Math.max(1, Math.min(64, item.getMaxStackSize()));
            for (int slot = 0; slot < STORAGE && remaining > 0; slot++) {
                ItemStack present = slots[slot];
                if (present != null && present.getAmount() < max && present.isSimilar(item)) {
                    int added = Math.min(max - present.getAmount(), remaining);
                    present.setAmount(present.getAmount() + added);
                    remaining -= added;
                }
            }
            for (int slot = 0; slot < STORAGE && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(max, remaining));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }
}
