/*
 * Defines the inventory side of an item claim: a preflight check, the insertion itself, and
 * cleanup of a marker once the claim is committed. Each call gets the claim journal as it stands
 * at that step, along with the item attachment.
 */
package com.fenrorel.mail.claim;

import com.fenrorel.mail.domain.attachment.ItemAttachment;

import java.util.Objects;

public interface ItemClaimInventoryGateway {
    /**
     * READY lets the claim proceed, RECIPIENT_OFFLINE and NO_CAPACITY abort it, and
     * MARKER_CONFLICT blocks the attachment for recovery.
     */
    PreflightResult preflight(AttachmentClaimJournal journal, ItemAttachment attachment);

    /**
     * INSERTED proceeds to the applied checkpoint, NOT_INSERTED aborts, and AMBIGUOUS blocks the
     * attachment for recovery.
     */
    InsertionResult insert(AttachmentClaimJournal journal, ItemAttachment attachment);

    /**
     * Called only after the attachment is committed, and any runtime exception it throws is
     * ignored by the claim.
     */
    void cleanupMarker(AttachmentClaimJournal journal, ItemAttachment attachment);

    enum PreflightStatus {
        READY,
        RECIPIENT_OFFLINE,
        NO_CAPACITY,
        MARKER_CONFLICT
    }

    record PreflightResult(PreflightStatus status, String message) {
        public PreflightResult {
            status = Objects.requireNonNull(status, "status");
            // A null message becomes an empty string, so results can always pass their message
            // into a claim result.
            message = message == null ? "" : message;
        }

        public static PreflightResult ready() {
            return new PreflightResult(PreflightStatus.READY, "item claim preflight passed");
        }

        public static PreflightResult offline() {
            return new PreflightResult(PreflightStatus.RECIPIENT_OFFLINE, "recipient is offline");
        }

        public static PreflightResult noCapacity() {
            return new PreflightResult(
                    PreflightStatus.NO_CAPACITY,
                    "recipient inventory has insufficient empty storage slots"
            );
        }

        public static PreflightResult markerConflict(String message) {
            return new PreflightResult(PreflightStatus.MARKER_CONFLICT, message);
        }
    }

    enum InsertionStatus {
        INSERTED,
        NOT_INSERTED,
        AMBIGUOUS
    }

    record InsertionResult(InsertionStatus status, String message) {
        public InsertionResult {
            status = Objects.requireNonNull(status, "status");
            // A null message becomes an empty string here as well, and a null status throws
            // NullPointerException.
            message = message == null ? "" : message;
        }

        public static InsertionResult inserted() {
            return new InsertionResult(InsertionStatus.INSERTED, "item attachment inserted");
        }

        public static InsertionResult notInserted(String message) {
            return new InsertionResult(InsertionStatus.NOT_INSERTED, message);
        }

        public static InsertionResult ambiguous(String message) {
            return new InsertionResult(InsertionStatus.AMBIGUOUS, message);
        }
    }
}
