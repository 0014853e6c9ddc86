/*
 * Tracks the progress of one attachment claim as an immutable journal whose state moves along a
 * fixed graph. Item claims pass PREPARED, INSERTION_IN_PROGRESS, INSERTION_APPLIED,
 * ATTACHMENT_COMMITTED and COMPLETED, while currency claims use the two DEPOSIT states in place of
 * the insertion ones. Each change returns a new record built through the validating constructor.
 * transition follows the allowed edges, and only the operator methods lead out of
 * RECOVERY_REQUIRED.
 */
package com.fenrorel.mail.claim;

import com.fenrorel.mail.domain.attachment.AttachmentType;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record AttachmentClaimJournal(
        UUID journalId,
        UUID attachmentId,
        UUID mailId,
        UUID recipientId,
        AttachmentType attachmentType,
        State state,
        Instant createdAt,
        Instant updatedAt,
        String recoveryNote) {

    public enum State {
        PREPARED,
        INSERTION_IN_PROGRESS,
        INSERTION_APPLIED,
        DEPOSIT_IN_PROGRESS,
        DEPOSIT_APPLIED,
        ATTACHMENT_COMMITTED,
        COMPLETED,
        RECOVERY_REQUIRED,
        ABORTED
    }

    /**
     * Every journal, however it is built, must have distinct journal, attachment and mail IDs, an
     * updatedAt no earlier than createdAt, a state that fits its attachment type, and a note when
     * it needs recovery.
     */
    public AttachmentClaimJournal {
        journalId = Objects.requireNonNull(journalId, "journalId");
        attachmentId = Objects.requireNonNull(attachmentId, "attachmentId");
        mailId = Objects.requireNonNull(mailId, "mailId");
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        attachmentType = Objects.requireNonNull(attachmentType, "attachmentType");
        state = Objects.requireNonNull(state, "state");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (journalId.equals(attachmentId) || journalId.equals(mailId) || attachmentId.equals(mailId)) {
            throw new IllegalArgumentException("journal, attachment, and mail IDs must be distinct");
        }
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        if (!stateAllowedForType(attachmentType, state)) {
            throw new IllegalArgumentException(state + " is not valid for " + attachmentType + " claims");
        }
        // The note is trimmed and a blank one becomes null before the check below, so a
        // whitespace-only note does not satisfy RECOVERY_REQUIRED.
        recoveryNote = optionalText(recoveryNote);
        if (state == State.RECOVERY_REQUIRED && recoveryNote == null) {
            throw new IllegalArgumentException("RECOVERY_REQUIRED claim journal requires a recovery note");
        }
    }

    /**
     * Starts a journal in PREPARED, with createdAt and updatedAt equal and no note.
     */
    public static AttachmentClaimJournal prepared(UUID journalId,
                                                  UUID attachmentId,
                                                  UUID mailId,
                                                  UUID recipientId,
                                                  AttachmentType attachmentType,
                                                  Instant createdAt) {
        return new AttachmentClaimJournal(journalId, attachmentId, mailId, recipientId,
                attachmentType, State.PREPARED, createdAt, createdAt, null);
    }

    /**
     * Keeps the IDs, type and createdAt, sets updatedAt to now, and replaces the note with the
     * given one, so passing null drops any previous note. A time equal to updatedAt is accepted;
     * only an earlier one is rejected.
     */
    public AttachmentClaimJournal transition(State nextState, Instant now, String note) {
        Objects.requireNonNull(nextState, "nextState");
        Instant transitionTime = Objects.requireNonNull(now, "now");
        if (transitionTime.isBefore(updatedAt)) {
            throw new IllegalArgumentException("state transition time cannot move backwards");
        }
        if (!allowsTransition(attachmentType, state, nextState)) {
            throw new IllegalStateException("Invalid " + attachmentType + " claim transition "
                    + state + " -> " + nextState);
        }
        return new AttachmentClaimJournal(journalId, attachmentId, mailId, recipientId,
                attachmentType, nextState, createdAt, transitionTime, note);
    }

    /**
     * Rejects a null or blank reason up front and passes on the trimmed text, so the constructor's
     * note requirement is already met.
     */
    public AttachmentClaimJournal recoveryRequired(Instant now, String reason) {
        String normalized = Objects.requireNonNull(reason, "reason").trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("reason cannot be blank");
        }
        return transition(State.RECOVERY_REQUIRED, now, normalized);
    }

    /**
     * Moves a RECOVERY_REQUIRED item journal back to INSERTION_APPLIED, from which transition
     * allows ATTACHMENT_COMMITTED. A currency journal throws here.
     */
    public AttachmentClaimJournal operatorConfirmInsertion(Instant now, String auditNote) {
        if (attachmentType != AttachmentType.ITEM) {
            throw new IllegalStateException("Insertion resolution is only valid for item claims");
        }
        return operatorResolve(State.INSERTION_APPLIED, now, auditNote);
    }

    public AttachmentClaimJournal operatorConfirmDeposit(Instant now, String auditNote) {
        if (attachmentType != AttachmentType.CURRENCY) {
            throw new IllegalStateException("Deposit resolution is only valid for currency claims");
        }
        return operatorResolve(State.DEPOSIT_APPLIED, now, auditNote);
    }

    /**
     * Valid for either attachment type, and ends the journal in ABORTED.
     */
    public AttachmentClaimJournal operatorConfirmNoSideEffect(Instant now, String auditNote) {
        return operatorResolve(State.ABORTED, now, auditNote);
    }

    /**
     * Builds the next record directly rather than through transition, because allowsTransition
     * gives RECOVERY_REQUIRED no outgoing edge. The state, time and non-blank note checks are done
     * here instead.
     */
    private AttachmentClaimJournal operatorResolve(State nextState, Instant now, String auditNote) {
        if (state != State.RECOVERY_REQUIRED) {
            throw new IllegalStateException("Operator resolution requires RECOVERY_REQUIRED state");
        }
        Instant transitionTime = Objects.requireNonNull(now, "now");
        if (transitionTime.isBefore(updatedAt)) {
            throw new IllegalArgumentException("state transition time cannot move backwards");
        }
        String note = Objects.requireNonNull(auditNote, "auditNote").trim();
        if (note.isEmpty()) {
            throw new IllegalArgumentException("auditNote cannot be blank");
        }
        return new AttachmentClaimJournal(journalId, attachmentId, mailId, recipientId,
                attachmentType, nextState, createdAt, transitionTime, note);
    }

    private static boolean allowsTransition(AttachmentType type, State current, State next) {
        // PREPARED is split by type: an ITEM journal may go to INSERTION_IN_PROGRESS, a CURRENCY
        // journal may go to DEPOSIT_IN_PROGRESS, and either may go to RECOVERY_REQUIRED or
        // ABORTED.
        if (current == State.PREPARED) {
            return switch (type) {
                case ITEM -> next == State.INSERTION_IN_PROGRESS
                        || next == State.RECOVERY_REQUIRED
                        || next == State.ABORTED;
                case CURRENCY -> next == State.DEPOSIT_IN_PROGRESS
                        || next == State.RECOVERY_REQUIRED
                        || next == State.ABORTED;
            };
        }
        return switch (current) {
            // COMPLETED, RECOVERY_REQUIRED and ABORTED have no edges here. PREPARED was already
            // handled above, so this case is never reached with it.
            case PREPARED, COMPLETED, RECOVERY_REQUIRED, ABORTED -> false;
            case INSERTION_IN_PROGRESS -> type == AttachmentType.ITEM && (next == State.INSERTION_APPLIED
                    || next == State.RECOVERY_REQUIRED
                    || next == State.ABORTED);
            // Once an effect is applied, ABORTED is no longer offered: the journal can only be
            // committed or sent to recovery.
            case INSERTION_APPLIED -> type == AttachmentType.ITEM && (next == State.ATTACHMENT_COMMITTED
                    || next == State.RECOVERY_REQUIRED);
            case DEPOSIT_IN_PROGRESS -> type == AttachmentType.CURRENCY && (next == State.DEPOSIT_APPLIED
                    || next == State.RECOVERY_REQUIRED
                    || next == State.ABORTED);
            case DEPOSIT_APPLIED -> type == AttachmentType.CURRENCY && (next == State.ATTACHMENT_COMMITTED
                    || next == State.RECOVERY_REQUIRED);
            // Shared by both types. For example, an ITEM journal at ATTACHMENT_COMMITTED may go to
            // COMPLETED but never back to INSERTION_APPLIED.
            case ATTACHMENT_COMMITTED -> next == State.COMPLETED || next == State.RECOVERY_REQUIRED;
        };
    }

    /**
     * Each type excludes only the other type's in-progress and applied states, so shared states
     * such as PREPARED or ABORTED pass for both.
     */
    private static boolean stateAllowedForType(AttachmentType type, State state) {
        return switch (type) {
            case ITEM -> state != State.DEPOSIT_IN_PROGRESS && state != State.DEPOSIT_APPLIED;
            case CURRENCY -> state != State.INSERTION_IN_PROGRESS && state != State.INSERTION_APPLIED;
        };
    }

    /**
     * Returns null for null, empty or whitespace-only text, and the trimmed text otherwise.
     */
    private static String optionalText(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
