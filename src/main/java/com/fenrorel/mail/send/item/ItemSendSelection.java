/*
 * Pairs an inventory slot with the non-air stack expected there, cloning the stack on the way in
 * and out. As a result, neither the caller's stack nor one read from the record can change the
 * stored item.
 */
package com.fenrorel.mail.send.item;

import java.util.Objects;

import org.bukkit.inventory.ItemStack;

public record ItemSendSelection(int slot, ItemStack item) {

    public ItemSendSelection {
        if (slot < 0) {
            throw new IllegalArgumentException("slot cannot be negative");
        }
        item = Objects.requireNonNull(item, "item").clone();
        if (item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("item selection must contain a non-air stack");
        }
    }

    @Override
    public ItemStack item() {
        return item.clone();
    }
}
