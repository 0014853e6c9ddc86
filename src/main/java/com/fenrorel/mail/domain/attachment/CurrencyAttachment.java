/*
 * Immutable currency attachment tied to one mail and one recipient. The constructor normalizes the
 * currency id and enforces a positive finite amount and ordered timestamps. available creates the
 * initial AVAILABLE record, and withClaimState produces successor records whose updatedAt never
 * goes backwards.
 */
package com.fenrorel.mail.domain.attachment;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record CurrencyAttachment(
        UUID attachmentId,
        UUID mailId,
        UUID recipientId,
        String currencyId,
        double amount,
        AttachmentClaimState claimState,
        Instant createdAt,
        Instant updatedAt,
        String recoveryNote) implements MailAttachment {

    public CurrencyAttachment {
        attachmentId = Objects.requireNonNull(attachmentId, "attachmentId");
        mailId = Objects.requireNonNull(mailId, "mailId");
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        // Trims and lowercases with Locale.ROOT, so " Gold " and "GOLD" both store as "gold"
        // regardless of the default locale's case rules.
        currencyId = Objects.requireNonNull(currencyId, "currencyId").trim().toLowerCase(Locale.ROOT);
        if (currencyId.isEmpty()) {
            throw new IllegalArgumentException("currencyId cannot be blank");
        }
        // NaN, infinities, zero and negative amounts all fail; 0.5 passes.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            throw new IllegalArgumentException("currency amount must be finite and greater than 0");
        }
        claimState = Objects.requireNonNull(claimState, "claimState");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        // An all-whitespace note is stored as null, so an empty note and a missing note are the
        // same value.
        recoveryNote = normalizeOptional(recoveryNote);
    }

    /**
     * createdAt doubles as updatedAt, and the note starts null.
     */
    public static CurrencyAttachment available(
            UUID attachmentId,
            UUID mailId,
            UUID recipientId,
            String currencyId,
            double amount,
            Instant createdAt) {
        return new CurrencyAttachment(
                attachmentId,
                mailId,
                recipientId,
                currencyId,
                amount,
                AttachmentClaimState.AVAILABLE,
                createdAt,
                createdAt,
                null);
    }

    @Override
    public AttachmentType type() {
        return AttachmentType.CURRENCY;
    }

    /**
     * Only the time ordering is checked here. The new record goes back through the constructor, so
     * nextRecoveryNote is normalized there, and passing null clears any earlier note. Equal
     * timestamps are accepted.
     */
    @Override
    public CurrencyAttachment withClaimState(
            AttachmentClaimState nextState,
            Instant nextUpdatedAt,
            String nextRecoveryNote) {
        Objects.requireNonNull(nextState, "nextState");
        Objects.requireNonNull(nextUpdatedAt, "nextUpdatedAt");
        if (nextUpdatedAt.isBefore(updatedAt)) {
            throw new IllegalArgumentException("state transition time cannot move backwards");
        }
        return new CurrencyAttachment(
                attachmentId,
                mailId,
                recipientId,
                currencyId,
                amount,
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
