/*
 * Holds an immutable, validated record of one item-send: who sends what from which inventory
 * slots, and the mail and attachment IDs reserved for it. It also stores its current place in a
 * fixed state machine. prepared() starts a journal, transition() moves along the allowed edges,
 * and the operator methods settle RECOVERY_REQUIRED journals. Every change returns a new instance
 * and never mutates one.
 */
package com.fenrorel.mail.send.item;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record ItemSendJournal(
        UUID journalId,
        UUID senderId,
        String senderDisplayName,
        UUID recipientId,
        String subject,
        String body,
        List<ItemSendSelection> selections,
        UUID mailId,
        List<UUID> attachmentIds,
        Instant expiresAt,
        State state,
        Instant createdAt,
        Instant updatedAt,
        String recoveryNote
) {
    public enum State {
        PREPARED,
        REMOVAL_IN_PROGRESS,
        ITEM_REMOVED,
        MAIL_COMMITTED,
        COMPLETED,
        RECOVERY_REQUIRED,
        ABORTED
    }

    /**
     * The compact constructor validates on every creation, including every transition. Text is
     * trimmed, and a blank or null recoveryNote becomes null. Lists are copied, so later changes
     * to the caller's lists do not reach the journal. Attachment IDs pair with selections by
     * index, so the lists must be the same size. body may end up empty, and expiresAt may be null.
     */
    public ItemSendJournal {
        journalId = Objects.requireNonNull(journalId, "journalId");
        senderId = Objects.requireNonNull(senderId, "senderId");
        senderDisplayName = requiredText(senderDisplayName, "senderDisplayName");
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        subject = requiredText(subject, "subject");
        body = Objects.requireNonNull(body, "body").trim();
        selections = List.copyOf(Objects.requireNonNull(selections, "selections"));
        if (selections.isEmpty() || selections.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("selections must contain at least one non-null item");
        }
        // For example, selections at slots 3, 3 and 7 give 2 distinct slots for 3 entries and are
        // rejected.
        long distinctSlots = selections.stream().map(ItemSendSelection::slot).distinct().count();
        if (distinctSlots != selections.size()) {
            throw new IllegalArgumentException("selections cannot contain duplicate inventory slots");
        }
        mailId = Objects.requireNonNull(mailId, "mailId");
        attachmentIds = List.copyOf(Objects.requireNonNull(attachmentIds, "attachmentIds"));
        if (attachmentIds.size() != selections.size()) {
            throw new IllegalArgumentException("attachmentIds must contain exactly one ID per item selection");
        }
        if (attachmentIds.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("attachmentIds cannot contain null values");
        }
        if (attachmentIds.stream().distinct().count() != attachmentIds.size()) {
            throw new IllegalArgumentException("attachmentIds cannot contain duplicates");
        }
        // Keeps the journal, the mail message and its attachments under separate IDs, so none can
        // overwrite another where the IDs share a namespace.
        if (journalId.equals(mailId) || attachmentIds.contains(journalId) || attachmentIds.contains(mailId)) {
            throw new IllegalArgumentException("journal, mail, and attachment IDs must be distinct");
        }
        state = Objects.requireNonNull(state, "state");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        if (expiresAt != null && expiresAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("expiresAt cannot be before createdAt");
        }
        recoveryNote = optionalText(recoveryNote);
        // This runs after optionalText, so a note of only spaces counts as missing here.
        if (state == State.RECOVERY_REQUIRED && recoveryNote == null) {
            throw new IllegalArgumentException("RECOVERY_REQUIRED journal must contain a recovery note");
        }
    }

    /**
     * createdAt doubles as updatedAt, and the recovery note starts as null.
     */
    public static ItemSendJournal prepared(
            UUID journalId,
            UUID senderId,
            String senderDisplayName,
            UUID recipientId,
            String subject,
            String body,
            List<ItemSendSelection> selections,
            UUID mailId,
            List<UUID> attachmentIds,
            Instant expiresAt,
            Instant createdAt
    ) {
        return new ItemSendJournal(
                journalId,
                senderId,
                senderDisplayName,
                recipientId,
                subject,
                body,
                selections,
                mailId,
                attachmentIds,
                expiresAt,
                State.PREPARED,
                createdAt,
                createdAt,
                null
        );
    }

    /**
     * Time is checked before the edge, so going backwards throws IllegalArgumentException even on
     * an illegal edge. The new note replaces the old one, so a null note clears any earlier
     * recoveryNote.
     */
    public ItemSendJournal transition(State nextState, Instant now, String note) {
        Objects.requireNonNull(nextState, "nextState");
        Instant transitionTime = Objects.requireNonNull(now, "now");
        if (transitionTime.isBefore(updatedAt)) {
            throw new IllegalArgumentException("state transition time cannot move backwards");
        }
        if (!allowsTransition(state, nextState)) {
            throw new IllegalStateException("Invalid item-send journal transition " + state + " -> " + nextState);
        }
        return new ItemSendJournal(
                journalId, senderId, senderDisplayName, recipientId, subject, body, selections, mailId,
                attachmentIds, expiresAt, nextState, createdAt, transitionTime, note
        );
    }

    /**
     * Requires a non-blank reason, since the constructor rejects RECOVERY_REQUIRED without a note.
     * The edge itself must still be allowed from the current state.
     */
    public ItemSendJournal recoveryRequired(Instant now, String reason) {
        return transition(State.RECOVERY_REQUIRED, now, requiredText(reason, "reason"));
    }

    public ItemSendJournal operatorConfirmRemoval(Instant now, String auditNote) {
        return operatorResolve(State.ITEM_REMOVED, now, auditNote);
    }

    public ItemSendJournal operatorConfirmNoRemoval(Instant now, String auditNote) {
        return operatorResolve(State.ABORTED, now, auditNote);
    }

    /**
     * This bypasses allowsTransition, which never leaves RECOVERY_REQUIRED. It is the only route
     * out of that state, and only to ITEM_REMOVED or ABORTED. The audit note must be non-blank and
     * becomes the new recoveryNote.
     */
    private ItemSendJournal operatorResolve(State nextState, Instant now, String auditNote) {
        if (state != State.RECOVERY_REQUIRED) {
            throw new IllegalStateException("Operator resolution requires RECOVERY_REQUIRED state");
        }
        if (nextState != State.ITEM_REMOVED && nextState != State.ABORTED) {
            throw new IllegalArgumentException("Unsupported item-send operator resolution state");
        }
        Instant transitionTime = Objects.requireNonNull(now, "now");
        if (transitionTime.isBefore(updatedAt)) {
            throw new IllegalArgumentException("state transition time cannot move backwards");
        }
        return new ItemSendJournal(
                journalId, senderId, senderDisplayName, recipientId, subject, body, selections, mailId,
                attachmentIds, expiresAt, nextState, createdAt, transitionTime, requiredText(auditNote, "auditNote")
        );
    }

    /**
     * The allowed edges are PREPARED to REMOVAL_IN_PROGRESS or ABORTED. REMOVAL_IN_PROGRESS goes
     * to ITEM_REMOVED, RECOVERY_REQUIRED or ABORTED. ITEM_REMOVED goes to MAIL_COMMITTED, and
     * MAIL_COMMITTED goes to COMPLETED. The last two may also go to RECOVERY_REQUIRED. The three
     * terminal states allow no edge here.
     */
    private static boolean allowsTransition(State current, State next) {
        return switch (current) {
            case PREPARED -> next == State.REMOVAL_IN_PROGRESS || next == State.ABORTED;
            case REMOVAL_IN_PROGRESS -> next == State.ITEM_REMOVED
                    || next == State.RECOVERY_REQUIRED
                    || next == State.ABORTED;
            case ITEM_REMOVED -> next == State.MAIL_COMMITTED || next == State.RECOVERY_REQUIRED;
            case MAIL_COMMITTED -> next == State.COMPLETED || next == State.RECOVERY_REQUIRED;
            case COMPLETED, RECOVERY_REQUIRED, ABORTED -> false;
        };
    }

    /**
     * A null value throws NullPointerException with the field name. Blank text throws
     * IllegalArgumentException.
     */
    private static String requiredText(String value, String name) {
        String normalized = Objects.requireNonNull(value, name).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return normalized;
    }

    private static String optionalText(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
