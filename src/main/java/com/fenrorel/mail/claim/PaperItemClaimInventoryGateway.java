/*
 * Delivers a validated item attachment into the online recipient's inventory on the server's
 * primary thread, tagging every inserted stack with the claim journal's UUID. preflight and insert
 * run the same checks in the same order (recipient online, no stacks already carrying this
 * journal's marker, marked stacks can be built, enough empty storage slots), and insert repeats
 * them instead of trusting an earlier preflight. insert then adds the stacks and recounts the
 * marked amount to confirm the exact quantity arrived. cleanupMarker strips the marker from
 * storage, armor and off-hand slots. The only state is the immutable marker key.
 */
package com.fenrorel.mail.claim;

import com.fenrorel.mail.domain.attachment.AttachmentType;
import com.fenrorel.mail.domain.attachment.ItemAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Primary-thread Paper inventory gateway for validated item snapshots.
 *
 * <p>The recipient must be online so ownership, inventory capacity, and the
 * actual insertion result can be observed in one interaction. Before insertion,
 * the gateway writes the unique claim-journal UUID into each inserted item's own
 * {@link org.bukkit.persistence.PersistentDataContainer}, so the marked amount
 * can be counted afterwards and the markers removed again on cleanup.
 */
public final class PaperItemClaimInventoryGateway implements ItemClaimInventoryGateway {
    /**
     * Key path of the marker; the public constructor joins it with the plugin's namespace to form
     * the full key.
     */
    static final String CLAIM_MARKER_KEY = "claim-id";

    private final NamespacedKey markerKey;

    public PaperItemClaimInventoryGateway(Plugin plugin) {
        this(new NamespacedKey(Objects.requireNonNull(plugin, "plugin"), CLAIM_MARKER_KEY));
    }

    /**
     * Takes the full key directly; a null key is rejected at construction.
     */
    PaperItemClaimInventoryGateway(NamespacedKey markerKey) {
        this.markerKey = Objects.requireNonNull(markerKey, "markerKey");
    }

    @Override
    public PreflightResult preflight(AttachmentClaimJournal journal, ItemAttachment attachment) {
        requirePrimaryThread();
        validatePair(journal, attachment);

        Player player = Bukkit.getPlayer(journal.recipientId());
        if (player == null || !player.isOnline()) {
            return PreflightResult.offline();
        }

        PlayerInventory inventory = player.getInventory();
        // A nonzero count means stacks carrying this journal's marker are already held, so a new
        // insertion would make the later recount meaningless.
        int existingMarkers = countMarkedAmount(inventory, journal.journalId());
        if (existingMarkers > 0) {
            return PreflightResult.markerConflict(
                    "found " + existingMarkers + " item(s) already marked for claim "
                            + journal.journalId());
        }

        List<ItemStack> markedStacks;
        try {
            // The stacks are built here only to learn how many slots are needed and to surface
            // metadata failures early; they are then discarded.
            markedStacks = buildMarkedStacks(attachment, journal.journalId());
        } catch (RuntimeException exception) {
            return PreflightResult.markerConflict(
                    "could not prepare durable claim markers: " + safeMessage(exception));
        }
        // Only fully empty slots count as space: the marker makes the new stacks' metadata differ
        // from anything already held, so they cannot merge into partial stacks.
        if (emptyStorageSlots(inventory) < markedStacks.size()) {
            return PreflightResult.noCapacity();
        }
        return PreflightResult.ready();
    }

    @Override
    public InsertionResult insert(AttachmentClaimJournal journal, ItemAttachment attachment) {
        requirePrimaryThread();
        validatePair(journal, attachment);

        Player player = Bukkit.getPlayer(journal.recipientId());
        if (player == null || !player.isOnline()) {
            return InsertionResult.notInserted("recipient went offline before item insertion");
        }

        PlayerInventory inventory = player.getInventory();
        int existingMarkers = countMarkedAmount(inventory, journal.journalId());
        if (existingMarkers > 0) {
            // Unlike preflight, existing markers here give an ambiguous result, since this
            // journal's items may already be in the inventory.
            return InsertionResult.ambiguous("claim markers already exist before insertion");
        }

        List<ItemStack> markedStacks;
        try {
            markedStacks = buildMarkedStacks(attachment, journal.journalId());
        } catch (RuntimeException exception) {
            return InsertionResult.notInserted("could not prepare claim stacks: "
                    + safeMessage(exception));
        }
        if (emptyStorageSlots(inventory) < markedStacks.size()) {
            return InsertionResult.notInserted("recipient inventory no longer has enough empty storage slots");
        }

        final Map<Integer, ItemStack> leftovers;
        try {
            // addItem reports any items it could not place as a map of leftovers; an exception
            // here may leave the inventory partly changed, hence the ambiguous result.
            leftovers = inventory.addItem(markedStacks.toArray(ItemStack[]::new));
            player.updateInventory();
        } catch (RuntimeException exception) {
            return InsertionResult.ambiguous("inventory insertion threw "
                    + exception.getClass().getSimpleName() + ": " + safeMessage(exception));
        }

        if (!leftovers.isEmpty()) {
            // This defensive branch should be unreachable because storage slots
            // were counted immediately before addition. If Paper ever exposes a
            // partial or unexpected result, refuse to clean up by guesswork.
            return InsertionResult.ambiguous("inventory insertion returned unexpected leftovers");
        }

        // The marker is recounted after insertion: an attachment of 130 items with a maximum stack
        // size of 64 is inserted as 64, 64 and 2, so the marked total must equal 130.
        int markedAmount = countMarkedAmount(inventory, journal.journalId());
        int expectedAmount = attachment.item().getAmount();
        if (markedAmount != expectedAmount) {
            return InsertionResult.ambiguous("claim marker count is " + markedAmount
                    + " but expected " + expectedAmount);
        }
        return InsertionResult.inserted();
    }

    @Override
    public void cleanupMarker(AttachmentClaimJournal journal, ItemAttachment attachment) {
        requirePrimaryThread();
        validatePair(journal, attachment);

        Player player = Bukkit.getPlayer(journal.recipientId());
        if (player == null || !player.isOnline()) {
            return;
        }

        PlayerInventory inventory = player.getInventory();
        boolean changed = false;
        // The non-short-circuit |= makes sure the armor array is also processed after storage has
        // already changed.
        changed |= unmarkArray(
                inventory.getStorageContents(),
                journal.journalId(),
                inventory::setStorageContents);
        changed |= unmarkArray(
                inventory.getArmorContents(),
                journal.journalId(),
                inventory::setArmorContents);

        // The off-hand slot is outside both arrays; it is cloned before unmarking so the stack
        // returned by the getter is not edited in place.
        ItemStack offHand = inventory.getItemInOffHand();
        if (isMarkedFor(offHand, journal.journalId())) {
            ItemStack cleaned = offHand.clone();
            removeMarker(cleaned);
            inventory.setItemInOffHand(cleaned);
            changed = true;
        }

        // The client is only resynchronised when at least one marker was actually removed; with no
        // recipient online, cleanup does nothing.
        if (changed) {
            player.updateInventory();
        }
    }

    /**
     * Covers the same regions that cleanupMarker unmarks: storage, armor and off-hand.
     */
    int countMarkedAmount(PlayerInventory inventory, UUID journalId) {
        int amount = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            amount += markedAmount(stack, journalId);
        }
        for (ItemStack stack : inventory.getArmorContents()) {
            amount += markedAmount(stack, journalId);
        }
        amount += markedAmount(inventory.getItemInOffHand(), journalId);
        return amount;
    }

    private List<ItemStack> buildMarkedStacks(ItemAttachment attachment, UUID journalId) {
        ItemStack template = attachment.item();
        int remainingAmount = template.getAmount();
        // The template is set to amount 1 before cloning so each stack copies only its metadata,
        // and its size comes solely from the split below. attachment.item() returns a copy, so the
        // attachment's own count is unchanged and insert still compares against the full amount.
        template.setAmount(1);
        // The lower bound of 1 keeps the ceiling division and the loop from dividing by zero or
        // never ending.
        int maxStackSize = Math.max(1, template.getMaxStackSize());
        // Ceiling division sizes the list, for example (130 + 63) / 64 = 3 stacks.
        List<ItemStack> stacks = new ArrayList<>((remainingAmount + maxStackSize - 1) / maxStackSize);
        while (remainingAmount > 0) {
            int amount = Math.min(maxStackSize, remainingAmount);
            ItemStack stack = template.clone();
            stack.setAmount(amount);
            applyMarker(stack, journalId);
            stacks.add(stack);
            remainingAmount -= amount;
        }
        return stacks;
    }

    private void applyMarker(ItemStack stack, UUID journalId) {
        ItemMeta metadata = stack.getItemMeta();
        if (metadata == null) {
            // Thrown as a RuntimeException so that preflight and insert turn it into a conflict or
            // not-inserted result instead of letting it propagate.
            throw new IllegalStateException("item does not expose metadata for a durable claim marker");
        }
        metadata.getPersistentDataContainer()
                .set(markerKey, PersistentDataType.STRING, journalId.toString());
        // Bukkit's getItemMeta returns a copy, so the edited metadata has to be written back for
        // the marker to stick.
        stack.setItemMeta(metadata);
    }

    private void removeMarker(ItemStack stack) {
        ItemMeta metadata = stack.getItemMeta();
        // An item without metadata cannot carry a marker, so there is nothing to remove.
        if (metadata == null) {
            return;
        }
        metadata.getPersistentDataContainer().remove(markerKey);
        stack.setItemMeta(metadata);
    }

    private int markedAmount(ItemStack stack, UUID journalId) {
        // Negative amounts are counted as zero so they cannot cancel out genuinely marked stacks.
        return isMarkedFor(stack, journalId) ? Math.max(0, stack.getAmount()) : 0;
    }

    private boolean isMarkedFor(ItemStack stack, UUID journalId) {
        // Empty slots appear as null or air; neither can hold a marker.
        if (stack == null || stack.getType().isAir()) {
            return false;
        }
        ItemMeta metadata = stack.getItemMeta();
        if (metadata == null) {
            return false;
        }
        String value = metadata.getPersistentDataContainer()
                .get(markerKey, PersistentDataType.STRING);
        // A missing marker or one from a different journal compares unequal, so only this
        // journal's stacks match.
        return journalId.toString().equals(value);
    }

    private boolean unmarkArray(
            ItemStack[] currentContents,
            UUID journalId,
            Consumer<ItemStack[]> setter) {
        boolean changed = false;
        // Works on a copy and writes the whole array back through the setter only when a stack was
        // unmarked, leaving an unaffected region untouched.
        ItemStack[] cloned = currentContents.clone();
        for (int index = 0; index < cloned.length; index++) {
            ItemStack stack = cloned[index];
            if (!isMarkedFor(stack, journalId)) {
                continue;
            }
            ItemStack cleaned = stack.clone();
            removeMarker(cleaned);
            cloned[index] = cleaned;
            changed = true;
        }
        if (changed) {
            setter.accept(cloned);
        }
        return changed;
    }

    /**
     * Counts only storage slots, since addItem places items there and not into armor or the
     * off-hand.
     */
    private static int emptyStorageSlots(PlayerInventory inventory) {
        int count = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack == null || stack.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A mismatch between journal and attachment is treated as a caller error and thrown, not
     * reported as a result.
     */
    private static void validatePair(AttachmentClaimJournal journal, ItemAttachment attachment) {
        Objects.requireNonNull(journal, "journal");
        Objects.requireNonNull(attachment, "attachment");
        if (journal.attachmentType() != AttachmentType.ITEM) {
            throw new IllegalArgumentException("item gateway requires an ITEM claim journal");
        }
        if (!journal.attachmentId().equals(attachment.attachmentId())) {
            throw new IllegalArgumentException("claim journal attachment ID mismatch");
        }
        if (!journal.mailId().equals(attachment.mailId())) {
            throw new IllegalArgumentException("claim journal mail ID mismatch");
        }
        if (!journal.recipientId().equals(attachment.recipientId())) {
            throw new IllegalArgumentException("claim journal recipient mismatch");
        }
    }

    /**
     * Falls back to the exception's class name so result messages are never empty or say just
     * "null".
     */
    private static String safeMessage(RuntimeException exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank()
                ? exception.getClass().getSimpleName()
                : message;
    }

    /**
     * Each public method calls this first, before touching any player or inventory.
     */
    private static void requirePrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Parcelwise item claims must run on the Paper primary thread");
        }
    }
}
