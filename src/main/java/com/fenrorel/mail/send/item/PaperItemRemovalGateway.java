/*
 * Takes the selected stacks out of the sender's inventory for a journal already in
 * REMOVAL_IN_PROGRESS, on the server's primary thread. It reports removed, not removed or
 * ambiguous. The result is not removed when no slot has been touched yet, and ambiguous once
 * writes began but success cannot be confirmed, so callers can tell a clean refusal from a
 * possible partial removal.
 */
package com.fenrorel.mail.send.item;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Paper implementation of item removal for item-send journals.
 *
 * <p>The journal must already be in REMOVAL_IN_PROGRESS. Every selected slot
 * is checked against the expected stack before any slot is cleared.
 */
public final class PaperItemRemovalGateway implements ItemRemovalGateway {

    @Override
    public RemovalResult remove(ItemSendJournal journal) {
        requirePrimaryThread();
        Objects.requireNonNull(journal, "journal");
        if (journal.state() != ItemSendJournal.State.REMOVAL_IN_PROGRESS) {
            throw new IllegalStateException(
                    "item removal requires a durably persisted REMOVAL_IN_PROGRESS journal");
        }

        // An offline sender returns notRemoved, since nothing was written.
        Player sender = Bukkit.getPlayer(journal.senderId());
        if (sender == null || !sender.isOnline()) {
            return RemovalResult.notRemoved("sender went offline before item removal");
        }
        PlayerInventory inventory = sender.getInventory();
        // Slots are validated against a copy of the storage contents. The bound check uses that
        // array's length, so armour and off-hand slots fall outside it.
        ItemStack[] storage = inventory.getStorageContents();

        // Returns on the first failing slot. Because this is still before any write, the result is
        // notRemoved.
        for (ItemSendSelection selection : journal.selections()) {
            int slot = selection.slot();
            if (slot < 0 || slot >= storage.length) {
                return RemovalResult.notRemoved("selected inventory slot " + slot
                        + " is outside storage contents");
            }
            ItemStack current = storage[slot];
            ItemStack expected = selection.item();
            if (current == null
                    || current.getType().isAir()
                    || current.getAmount() <= 0) {
                return RemovalResult.notRemoved("selected inventory slot " + slot + " is now empty");
            }
            if (!current.isSimilar(expected) || current.getAmount() != expected.getAmount()) {
                return RemovalResult.notRemoved(
                        "selected inventory stack changed before removal at slot " + slot);
            }
        }

        // From here on the inventory may already have changed. Every failure is reported as
        // ambiguous, and slots cleared before the failing one stay cleared.
        try {
            for (ItemSendSelection selection : journal.selections()) {
                inventory.setItem(selection.slot(), null);
                // Reads the slot back from the live inventory to confirm the write took effect,
                // rather than trusting setItem.
                ItemStack after = inventory.getItem(selection.slot());
                if (after != null && !after.getType().isAir()) {
                    return RemovalResult.ambiguous(
                            "inventory slot " + selection.slot() + " was not empty after removal attempt");
                }
            }
            // Syncs the client only after every slot was cleared and confirmed.
            sender.updateInventory();
            return RemovalResult.removed();
        } catch (RuntimeException e) {
            // A partially applied inventory write cannot be proven or rolled
            // back here, so the outcome is reported as ambiguous.
            String detail = e.getMessage();
            return RemovalResult.ambiguous("inventory removal threw " + e.getClass().getSimpleName()
                    + (detail == null || detail.isBlank() ? "" : ": " + detail));
        }
    }

    private static void requirePrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(
                    "Courier item removal must run on the Paper primary thread");
        }
    }
}
