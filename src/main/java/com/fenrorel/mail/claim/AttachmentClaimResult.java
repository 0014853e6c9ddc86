/*
 * Describes the result of one attachment claim with a status, optional journal and attachment IDs,
 * and a message. outcome folds the twelve statuses into the four outcome classes that the
 * claim-all counters read.
 */
package com.fenrorel.mail.claim;

import java.util.Objects;
import java.util.UUID;

public record AttachmentClaimResult(Status status,
                                    UUID journalId,
                                    UUID attachmentId,
                                    String message) {

    public enum Status {
        CLAIMED,
        ATTACHMENT_NOT_FOUND,
        NOT_OWNER,
        ALREADY_CLAIMED,
        CLAIM_IN_PROGRESS,
        RECIPIENT_OFFLINE,
        NO_CAPACITY,
        ITEM_INSERTION_REJECTED,
        CURRENCY_DEPOSIT_REJECTED,
        UNSUPPORTED_CURRENCY,
        RECOVERY_REQUIRED,
        PERSISTENCE_FAILURE
    }

    public enum Outcome {
        COMPLETED,
        DEFERRED,
        REJECTED,
        RECOVERY_REQUIRED
    }

    /**
     * Only CLAIMED requires both IDs. Failure results may leave either one null, and a null
     * message becomes an empty string.
     */
    public AttachmentClaimResult {
        status = Objects.requireNonNull(status, "status");
        message = message == null ? "" : message;
        if (status == Status.CLAIMED && (journalId == null || attachmentId == null)) {
            throw new IllegalArgumentException("successful claim requires journalId and attachmentId");
        }
    }

    public boolean claimed() {
        return status == Status.CLAIMED;
    }

    /**
     * The switch covers every status without a default, so adding a Status constant will not
     * compile until it is placed here. ITEM_INSERTION_REJECTED and NO_CAPACITY count as DEFERRED,
     * while CURRENCY_DEPOSIT_REJECTED and PERSISTENCE_FAILURE count as REJECTED.
     */
    public Outcome outcome() {
        return switch (status) {
            case CLAIMED -> Outcome.COMPLETED;
            case ATTACHMENT_NOT_FOUND, NOT_OWNER, ALREADY_CLAIMED,
                 CURRENCY_DEPOSIT_REJECTED, UNSUPPORTED_CURRENCY, PERSISTENCE_FAILURE -> Outcome.REJECTED;
            case CLAIM_IN_PROGRESS, RECIPIENT_OFFLINE,
                 NO_CAPACITY, ITEM_INSERTION_REJECTED -> Outcome.DEFERRED;
            case RECOVERY_REQUIRED -> Outcome.RECOVERY_REQUIRED;
        };
    }

    public static AttachmentClaimResult claimed(UUID journalId, UUID attachmentId) {
        return new AttachmentClaimResult(Status.CLAIMED, journalId, attachmentId, "attachment claimed");
    }

    /**
     * Refuses CLAIMED and leaves success results to claimed().
     */
    public static AttachmentClaimResult failure(Status status,
                                                UUID journalId,
                                                UUID attachmentId,
                                                String message) {
        if (status == Status.CLAIMED) {
            throw new IllegalArgumentException("failure status cannot be CLAIMED");
        }
        return new AttachmentClaimResult(status, journalId, attachmentId, message);
    }

    /**
     * Shorthand for a failure that has no journal ID.
     */
    public static AttachmentClaimResult failure(Status status, UUID attachmentId, String message) {
        return failure(status, null, attachmentId, message);
    }
}
