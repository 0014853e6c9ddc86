/*
 * Describes the outcome of a currency send: a Status, optional journal and mail ids, a cooldown
 * wait in seconds and a message. The compact constructor requires both ids for SENT and allows no
 * mailId without a journalId. It also rejects a negative retryAfterSeconds and turns a null
 * message into an empty string. Every failure factory goes through one private overload that
 * refuses SENT.
 */
package com.fenrorel.mail.send.currency;

import java.util.Objects;
import java.util.UUID;

public record PlayerCurrencySendResult(
        Status status,
        UUID journalId,
        UUID mailId,
        long retryAfterSeconds,
        String message
) {
    /**
     * In the shown service, WITHDRAW_REJECTED, RECOVERY_REQUIRED and one PERSISTENCE_FAILURE path
     * carry journal and mail ids. COOLDOWN_ACTIVE carries retryAfterSeconds.
     */
    public enum Status {
        SENT,
        INVALID_REQUEST,
        PERMISSION_REJECTED,
        RECIPIENT_UNKNOWN,
        SELF_SEND_REJECTED,
        COOLDOWN_ACTIVE,
        CAPACITY_REJECTED,
        INSUFFICIENT_FUNDS,
        ECONOMY_UNAVAILABLE,
        WITHDRAW_REJECTED,
        RECOVERY_REQUIRED,
        PERSISTENCE_FAILURE,
    }

    public PlayerCurrencySendResult {
        status = Objects.requireNonNull(status, "status");
        if (retryAfterSeconds < 0L) {
            throw new IllegalArgumentException("retryAfterSeconds cannot be negative");
        }
        message = message == null ? "" : message;
        if (status == Status.SENT && (journalId == null || mailId == null)) {
            throw new IllegalArgumentException("successful currency send requires journalId and mailId");
        }
        // A failure may carry a journalId alone, or both ids, but never a mailId on its own.
        if (status != Status.SENT && mailId != null && journalId == null) {
            throw new IllegalArgumentException("failed currency send cannot contain mailId without journalId");
        }
    }

    public boolean sent() {
        return status == Status.SENT;
    }

    public static PlayerCurrencySendResult sent(UUID journalId, UUID mailId) {
        return new PlayerCurrencySendResult(Status.SENT, journalId, mailId, 0L, "currency mail sent");
    }

    public static PlayerCurrencySendResult failure(Status status, String message) {
        return failure(status, null, null, 0L, message);
    }

    /**
     * Used for COOLDOWN_ACTIVE so the caller can report how many seconds remain.
     */
    public static PlayerCurrencySendResult failure(
            Status status,
            long retryAfterSeconds,
            String message
    ) {
        return failure(status, null, null, retryAfterSeconds, message);
    }

    public static PlayerCurrencySendResult failure(
            Status status,
            UUID journalId,
            UUID mailId,
            String message
    ) {
        return failure(status, journalId, mailId, 0L, message);
    }

    /**
     * The other failure overloads funnel through here, so this one check keeps every failure from
     * using SENT.
     */
    private static PlayerCurrencySendResult failure(
            Status status,
            UUID journalId,
            UUID mailId,
            long retryAfterSeconds,
            String message
    ) {
        if (status == Status.SENT) {
            throw new IllegalArgumentException("failure status cannot be SENT");
        }
        return new PlayerCurrencySendResult(status, journalId, mailId, retryAfterSeconds, message);
    }
}
