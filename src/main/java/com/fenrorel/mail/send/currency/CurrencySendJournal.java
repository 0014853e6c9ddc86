/*
 * Holds one currency send's progress through a forward-only state machine, as an immutable record.
 * The normal path is PREPARED, then WITHDRAW_IN_PROGRESS, then WITHDRAW_APPLIED, then
 * MAIL_COMMITTED, then COMPLETED. RECOVERY_REQUIRED and ABORTED are exits from that path. Every
 * new copy, whether built by prepared, transition or operatorResolve, goes back through the
 * compact constructor, so normalisation and validation apply to each state change. transition
 * enforces allowsTransition and a non-decreasing updatedAt. operatorResolve is the only way out of
 * RECOVERY_REQUIRED, and it can lead only to WITHDRAW_APPLIED or ABORTED.
 */
package com.fenrorel.mail.send.currency;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record CurrencySendJournal(
        UUID journalId,
        UUID senderId,
        String senderDisplayName,
        UUID recipientId,
        String subject,
        String body,
        String currencyId,
        double amount,
        UUID mailId,
        UUID attachmentId,
        Instant expiresAt,
        State state,
        Instant createdAt,
        Instant updatedAt,
        String recoveryNote
) {
    public enum State { PREPARED, WITHDRAW_IN_PROGRESS, WITHDRAW_APPLIED, MAIL_COMMITTED, COMPLETED, RECOVERY_REQUIRED, ABORTED }

    public CurrencySendJournal {
        journalId = Objects.requireNonNull(journalId, "journalId");
        senderId = Objects.requireNonNull(senderId, "senderId");
        senderDisplayName = requiredText(senderDisplayName, "senderDisplayName");
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        subject = requiredText(subject, "subject");
        // Unlike subject, body may be empty after trimming; only null is rejected.
        body = Objects.requireNonNull(body, "body").trim();
        // The currency ID is lower-cased with Locale.ROOT so that, for example, "Gold" is stored
        // as "gold" regardless of the default locale. Startup recovery compares this value with
        // the attachment's currencyId using equals.
        currencyId = requiredText(currencyId, "currencyId").toLowerCase(Locale.ROOT);
        // Rejects NaN, both infinities, zero and negatives; for example, -0.0 fails the <= 0.0
        // test.
        if (!Double.isFinite(amount) || amount <= 0.0) {
            throw new IllegalArgumentException("amount must be a finite value greater than 0");
        }
        mailId = Objects.requireNonNull(mailId, "mailId");
        attachmentId = Objects.requireNonNull(attachmentId, "attachmentId");
        // The three UUIDs must all differ. For example, a mailId equal to attachmentId throws
        // before any other checks that follow.
        if (journalId.equals(mailId) || journalId.equals(attachmentId) || mailId.equals(attachmentId)) {
            throw new IllegalArgumentException("journal, mail, and attachment IDs must be distinct");
        }
        state = Objects.requireNonNull(state, "state");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        // expiresAt is optional; when present it may equal createdAt but not precede it.
        if (expiresAt != null && expiresAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("expiresAt cannot be before createdAt");
        }
        // A blank or whitespace-only note is normalised to null. That means a RECOVERY_REQUIRED
        // journal whose note is "   " fails the next check.
        recoveryNote = optionalText(recoveryNote);
        if (state == State.RECOVERY_REQUIRED && recoveryNote == null) {
            throw new IllegalArgumentException("RECOVERY_REQUIRED journal must contain a recovery note");
        }
    }

    /**
     * Starts a journal in PREPARED with no note and with updatedAt equal to createdAt.
     */
    public static CurrencySendJournal prepared(
            UUID journalId,
            UUID senderId,
            String senderDisplayName,
            UUID recipientId,
            String subject,
            String body,
            String currencyId,
            double amount,
            UUID mailId,
            UUID attachmentId,
            Instant expiresAt,
            Instant createdAt
    ) {
        return new CurrencySendJournal(
                journalId,
                senderId,
                senderDisplayName,
                recipientId,
                subject,
                body,
                currencyId,
                amount,
                mailId,
                attachmentId,
                expiresAt,
                State.PREPARED,
                createdAt,
                createdAt,
                null
        );
    }

    /**
     * The note is replaced, not carried over, so passing null clears any earlier note. A time
     * equal to updatedAt is allowed because isBefore is strict, which lets a caller chain two
     * transitions at the same instant.
     */
    public CurrencySendJournal transition(State nextState, Instant now, String note) {
        Objects.requireNonNull(nextState, "nextState");
        Instant transitionTime = Objects.requireNonNull(now, "now");
        if (transitionTime.isBefore(updatedAt)) throw new IllegalArgumentException("state transition time cannot move backwards");
        if (!allowsTransition(state, nextState)) {
            throw new IllegalStateException("Invalid currency-send journal transition " + state + " -> " + nextState);
        }
        return new CurrencySendJournal(journalId, senderId, senderDisplayName, recipientId, subject, body,
                currencyId, amount, mailId, attachmentId, expiresAt, nextState, createdAt, transitionTime, note);
    }

    /**
     * Validates the reason as non-blank here, so the error names "reason" rather than failing
     * later in the constructor's note check.
     */
    public CurrencySendJournal recoveryRequired(Instant now, String reason) {
        return transition(State.RECOVERY_REQUIRED, now, requiredText(reason, "reason"));
    }

    public CurrencySendJournal operatorConfirmWithdrawal(Instant now, String auditNote) {
        return operatorResolve(State.WITHDRAW_APPLIED, now, auditNote);
    }

    public CurrencySendJournal operatorConfirmNoWithdrawal(Instant now, String auditNote) {
        return operatorResolve(State.ABORTED, now, auditNote);
    }

    /**
     * Builds the copy directly instead of calling transition, because allowsTransition returns
     * false for every move out of RECOVERY_REQUIRED. The audit note replaces the recovery note.
     */
    private CurrencySendJournal operatorResolve(State nextState, Instant now, String auditNote) {
        if (state != State.RECOVERY_REQUIRED) {
            throw new IllegalStateException("Operator resolution requires RECOVERY_REQUIRED state");
        }
        if (nextState != State.WITHDRAW_APPLIED && nextState != State.ABORTED) {
            throw new IllegalArgumentException("Unsupported currency-send operator resolution state");
        }
        Instant transitionTime = Objects.requireNonNull(now, "now");
        if (transitionTime.isBefore(updatedAt)) throw new IllegalArgumentException("state transition time cannot move backwards");
        return new CurrencySendJournal(journalId, senderId, senderDisplayName, recipientId, subject, body,
                currencyId, amount, mailId, attachmentId, expiresAt, nextState, createdAt, transitionTime,
                requiredText(auditNote, "auditNote"));
    }

    /**
     * COMPLETED, RECOVERY_REQUIRED and ABORTED have no outgoing moves here. ABORTED can be reached
     * directly only from PREPARED or WITHDRAW_IN_PROGRESS.
     */
    private static boolean allowsTransition(State current, State next) {
        return switch (current) {
            case PREPARED -> next == State.WITHDRAW_IN_PROGRESS || next == State.ABORTED;
            case WITHDRAW_IN_PROGRESS -> next == State.WITHDRAW_APPLIED || next == State.RECOVERY_REQUIRED || next == State.ABORTED;
            case WITHDRAW_APPLIED -> next == State.MAIL_COMMITTED || next == State.RECOVERY_REQUIRED;
            case MAIL_COMMITTED -> next == State.COMPLETED || next == State.RECOVERY_REQUIRED;
            case COMPLETED, RECOVERY_REQUIRED, ABORTED -> false;
        };
    }
    /**
     * Trims the value and rejects null or blank text. The name given appears in the exception
     * message.
     */
    private static String requiredText(String value, String name) {
        String normalized = Objects.requireNonNull(value, name).trim();
        if (normalized.isEmpty()) throw new IllegalArgumentException(name + " cannot be blank");
        return normalized;
    }
    /**
     * Maps null, empty and whitespace-only input to null, and otherwise returns the trimmed text.
     */
    private static String optionalText(String value) {
        if (value == null) return null;
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
