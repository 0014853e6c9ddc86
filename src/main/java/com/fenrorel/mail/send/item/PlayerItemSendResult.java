/*
 * Outcome of a player item send, carried as a status, optional journal and mail IDs, a retry delay
 * in seconds and a message. The compact constructor requires both IDs on a SENT result and a delay
 * that is not negative. The failure factories all pass through one private method that refuses the
 * SENT status.
 */
package com.fenrorel.mail.send.item;

import java.util.Objects;
import java.util.UUID;

public record PlayerItemSendResult(
        Status status,
        UUID journalId,
        UUID mailId,
        long retryAfterSeconds,
        String message
) {
    public enum Status {
        SENT,
        INVALID_REQUEST,
        PERMISSION_REJECTED,
        RECIPIENT_UNKNOWN,
        SELF_SEND_REJECTED,
        COOLDOWN_ACTIVE,
        CAPACITY_REJECTED,
        SOURCE_BUSY,
        ITEM_POLICY_REJECTED,
        INVENTORY_NOT_REMOVED,
        PERSISTENCE_FAILURE,
        RECOVERY_REQUIRED
    }

    public PlayerItemSendResult {
        status = Objects.requireNonNull(status, "status");
        if (retryAfterSeconds < 0) {
            throw new IllegalArgumentException("retryAfterSeconds cannot be negative");
        }
        // A null message becomes an empty string, so callers can read message() without a null
        // check.
        message = message == null ? "" : message;
        if (status == Status.SENT && (journalId == null || mailId == null)) {
            throw new IllegalArgumentException("successful item send requires journal and mail IDs");
        }
    }

    public boolean sent() {
        return status == Status.SENT;
    }

    public static PlayerItemSendResult sent(UUID journalId, UUID mailId) {
        return new PlayerItemSendResult(Status.SENT, journalId, mailId, 0L, "item mail sent");
    }

    public static PlayerItemSendResult failure(Status status, String message) {
        return failure(status, null, null, 0L, message);
    }

    /**
     * Only this overload sets a nonzero retry delay; the other public factories pass 0.
     */
    public static PlayerItemSendResult failure(Status status, long retryAfterSeconds, String message) {
        return failure(status, null, null, retryAfterSeconds, message);
    }

    /**
     * Lets a failure keep journal and mail IDs; unlike SENT, a failure may leave either one null.
     */
    public static PlayerItemSendResult failure(Status status, UUID journalId, UUID mailId, String message) {
        return failure(status, journalId, mailId, 0L, message);
    }

    private static PlayerItemSendResult failure(
            Status status,
            UUID journalId,
            UUID mailId,
            long retryAfterSeconds,
            String message
    ) {
        if (status == Status.SENT) {
            throw new IllegalArgumentException("failure status cannot be SENT");
        }
        return new PlayerItemSendResult(status, journalId, mailId, retryAfterSeconds, message);
    }
}
