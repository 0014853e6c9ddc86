/*
 * Outcome of a player send: a status, the new mail id on success only, the seconds to wait when a
 * cooldown blocks, and a text message.
 */
package com.fenrorel.mail.player;

import java.util.Objects;
import java.util.UUID;

public record PlayerMessageResult(
        Status status,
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
        PERSISTENCE_FAILURE
    }

    public PlayerMessageResult {
        status = Objects.requireNonNull(status, "status");
        // Negative waits are rejected. Zero means there is no wait.
        if (retryAfterSeconds < 0L) {
            throw new IllegalArgumentException("retryAfterSeconds cannot be negative");
        }
        // A null message becomes empty text.
        message = message == null ? "" : message;
        // SENT and a non-null mailId go together: a success needs an id, and a failure must have
        // none.
        if (status == Status.SENT && mailId == null) {
            throw new IllegalArgumentException("successful send requires mailId");
        }
        if (status != Status.SENT && mailId != null) {
            throw new IllegalArgumentException("failed send cannot contain mailId");
        }
    }

    public boolean sent() {
        return status == Status.SENT;
    }

    /**
     * Static factory for success. The instance method sent() only tests the status.
     */
    public static PlayerMessageResult sent(UUID mailId) {
        return new PlayerMessageResult(Status.SENT, mailId, 0L, "mail sent");
    }

    public static PlayerMessageResult failure(Status status, String message) {
        return failure(status, 0L, message);
    }

    public static PlayerMessageResult failure(
            Status status,
            long retryAfterSeconds,
            String message
    ) {
        // The failure factories refuse SENT, so they can never produce a success.
        if (status == Status.SENT) {
            throw new IllegalArgumentException("failure status cannot be SENT");
        }
        return new PlayerMessageResult(status, null, retryAfterSeconds, message);
    }
}
