package com.fenrorel.mail.mailbox;

import java.util.Objects;

/**
 * Outcome of a read-flag change or a delete. message is a finished sentence that the GUI, command
 * and forms show to the player as it is.
 */
public record MailboxMutationResult(Status status, String message) {

    public enum Status {
        UPDATED,
        UNCHANGED,
        DELETED,
        NOT_FOUND,
        UNCLAIMED_ATTACHMENTS,
        CLAIM_IN_PROGRESS,
        // An attachment or its claim journal waits for staff, so a retry alone will not help.
        RECOVERY_BLOCKED,
        PERSISTENCE_FAILURE
    }

    public MailboxMutationResult {
        status = Objects.requireNonNull(status, "status");
        message = Objects.requireNonNull(message, "message");
    }

    /**
     * UNCHANGED counts as success: the mail is already in the state the player asked for.
     */
    public boolean successful() {
        return status == Status.UPDATED || status == Status.UNCHANGED || status == Status.DELETED;
    }
}
