/*
 * Immutable item attachment holding a Bukkit ItemStack. The stack is cloned on the way in and on
 * every read, so no caller shares the stored instance. The rest mirrors CurrencyAttachment: the
 * same timestamp checks, an initial AVAILABLE state, and a forward-only withClaimState.
 */
package com.fenrorel.mail.domain.attachment;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record ItemAttachment(
        UUID attachmentId,
        UUID mailId,
        UUID recipientId,
        ItemStack item,
        AttachmentClaimState claimState,
        Instant createdAt,
        Instant updatedAt,
        String recoveryNote) implements MailAttachment {

    public ItemAttachment {
        attachmentId = Objects.requireNonNull(attachmentId, "attachmentId");
        mailId = Objects.requireNonNull(mailId, "mailId");
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        // ItemStack is mutable, so the clone is taken before validating and storing; later changes
        // to the caller's stack cannot alter this record.
        item = Objects.requireNonNull(item, "item").clone();
        // Air stacks and stacks with an amount of zero or below are rejected, checked on the
        // clone.
        if (item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("item attachment must contain a non-air stack");
        }
        claimState = Objects.requireNonNull(claimState, "claimState");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        recoveryNote = normalizeOptional(recoveryNote);
    }

    public static ItemAttachment available(
            UUID attachmentId,
            UUID mailId,
            UUID recipientId,
            ItemStack item,
            Instant createdAt) {
        return new ItemAttachment(
                attachmentId,
                mailId,
                recipientId,
                item,
                AttachmentClaimState.AVAILABLE,
                createdAt,
                createdAt,
                null);
    }

    @Override
    public ItemStack item() {
        return item.clone();
    }

    @Override
    public AttachmentType type() {
        return AttachmentType.ITEM;
    }

    /**
     * As in the currency version, equal timestamps pass and a null nextRecoveryNote clears the
     * note.
     */
    @Override
    public ItemAttachment withClaimState(
            AttachmentClaimState nextState,
            Instant nextUpdatedAt,
            String nextRecoveryNote) {
        Objects.requireNonNull(nextState, "nextState");
        Objects.requireNonNull(nextUpdatedAt, "nextUpdatedAt");
        if (nextUpdatedAt.isBefore(updatedAt)) {
            throw new IllegalArgumentException("state transition time cannot move backwards");
        }
        // The stored item is passed directly; the constructor clones it again, so the old and new
        // records each hold their own stack.
        return new ItemAttachment(
                attachmentId,
                mailId,
                recipientId,
                item,
                nextState,
                createdAt,
                nextUpdatedAt,
                nextRecoveryNote);
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
