/*
 * Runs a single repository mutation that copies the attachment and journal maps from the current
 * snapshot, settles each journal by its state, and counts what it did. The summary leaves the
 * mutation lambda through an AtomicReference, so recover relies on mutate having run the lambda
 * before it returns. A new snapshot is written only when something changed, and the messages,
 * recovery data and send journals are carried over as they were.
 */
package com.fenrorel.mail.claim;

import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Resolves attachment-claim journals left unfinished at startup.
 *
 * <p>Journals whose external effect never began are aborted, journals whose
 * effect was applied are committed and completed, and journals whose effect
 * was in progress are marked for operator recovery.</p>
 */
public final class AttachmentClaimStartupRecovery {

    private final MailRepository repository;
    private final Clock clock;

    public AttachmentClaimStartupRecovery(MailRepository repository) {
        this(repository, Clock.systemUTC());
    }

    /**
     * Package-private so that a fixed clock can be supplied; the public constructor uses the UTC
     * system clock.
     */
    AttachmentClaimStartupRecovery(MailRepository repository, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public RecoverySummary recover() {
        AtomicReference<RecoverySummary> summaryRef = new AtomicReference<>();
        // Read once so that every transition in this run shares one timestamp. transition rejects
        // a time earlier than a journal's updatedAt, so a journal stamped later than this clock
        // reading makes the mutation throw.
        Instant now = clock.instant();
        repository.mutate(current -> {
            // The mutable copies receive the updates while the loop iterates current's own journal
            // map, so putting entries never disturbs the iteration.
            Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
            Map<UUID, AttachmentClaimJournal> journals = new LinkedHashMap<>(current.attachmentClaimJournals());
            int aborted = 0;
            int completed = 0;
            int recoveryRequired = 0;
            int unchanged = 0;
            boolean changed = false;

            for (AttachmentClaimJournal original : current.attachmentClaimJournals().values()) {
                MailAttachment attachment = attachments.get(original.attachmentId());
                // A journal whose attachment is gone is left as it is and counted as unchanged.
                if (attachment == null) {
                    unchanged++;
                    continue;
                }

                switch (original.state()) {
                    // The attachment is left untouched; only the journal moves to ABORTED.
                    case PREPARED -> {
                        AttachmentClaimJournal next = original.transition(
                                AttachmentClaimJournal.State.ABORTED,
                                now,
                                "startup recovery: external claim effect never began");
                        journals.put(next.journalId(), next);
                        aborted++;
                        changed = true;
                    }
                    // markRecovery moves the journal to RECOVERY_REQUIRED and blocks the
                    // attachment unless it is already CLAIMED.
                    case INSERTION_IN_PROGRESS -> {
                        RecoveryMutation mutation = markRecovery(
                                original, attachment, now,
                                "server restarted while item insertion was in progress");
                        journals.put(mutation.journal().journalId(), mutation.journal());
                        attachments.put(mutation.attachment().attachmentId(), mutation.attachment());
                        recoveryRequired++;
                        changed = true;
                    }
                    case DEPOSIT_IN_PROGRESS -> {
                        RecoveryMutation mutation = markRecovery(
                                original, attachment, now,
                                "server restarted while currency deposit was in progress");
                        journals.put(mutation.journal().journalId(), mutation.journal());
                        attachments.put(mutation.attachment().attachmentId(), mutation.attachment());
                        recoveryRequired++;
                        changed = true;
                    }
                    // The attachment becomes CLAIMED, and the journal passes through
                    // ATTACHMENT_COMMITTED to COMPLETED in one step. Both use the same now, which
                    // transition allows because equal times are accepted.
                    case INSERTION_APPLIED, DEPOSIT_APPLIED -> {
                        MailAttachment claimed = attachment.withClaimState(
                                AttachmentClaimState.CLAIMED, now, null);
                        AttachmentClaimJournal completedJournal = original
                                .transition(AttachmentClaimJournal.State.ATTACHMENT_COMMITTED, now, null)
                                .transition(AttachmentClaimJournal.State.COMPLETED, now, null);
                        attachments.put(claimed.attachmentId(), claimed);
                        journals.put(completedJournal.journalId(), completedJournal);
                        completed++;
                        changed = true;
                    }
                    case ATTACHMENT_COMMITTED -> {
                        // A committed journal completes only when the attachment really is
                        // CLAIMED; any other attachment state sends the pair to recovery instead.
                        if (attachment.claimState() == AttachmentClaimState.CLAIMED) {
                            AttachmentClaimJournal completedJournal =
                                    original.transition(AttachmentClaimJournal.State.COMPLETED, now, null);
                            journals.put(completedJournal.journalId(), completedJournal);
                            completed++;
                        } else {
                            RecoveryMutation mutation = markRecovery(
                                    original, attachment, now,
                                    "attachment-committed journal does not have a claimed attachment");
                            journals.put(mutation.journal().journalId(), mutation.journal());
                            attachments.put(mutation.attachment().attachmentId(), mutation.attachment());
                            recoveryRequired++;
                        }
                        changed = true;
                    }
                    // The journal itself is kept. An attachment that is still AVAILABLE is
                    // switched to RECOVERY_REQUIRED with the journal's note, so claim-all, which
                    // selects only AVAILABLE attachments, skips it. The journal counts as
                    // unchanged even when the attachment is updated.
                    case RECOVERY_REQUIRED -> {
                        if (attachment.claimState() == AttachmentClaimState.AVAILABLE) {
                            MailAttachment blocked = attachment.withClaimState(
                                    AttachmentClaimState.RECOVERY_REQUIRED,
                                    now,
                                    recoveryNote(original, "claim journal requires recovery"));
                            attachments.put(blocked.attachmentId(), blocked);
                            changed = true;
                        }
                        unchanged++;
                    }
                    case COMPLETED -> {
                        // Same guard as above: a completed journal whose attachment is still
                        // AVAILABLE blocks that attachment, and other non-claimed states are left
                        // alone.
                        if (attachment.claimState() == AttachmentClaimState.AVAILABLE) {
                            MailAttachment blocked = attachment.withClaimState(
                                    AttachmentClaimState.RECOVERY_REQUIRED,
                                    now,
                                    "completed claim journal has a non-claimed attachment");
                            attachments.put(blocked.attachmentId(), blocked);
                            changed = true;
                        }
                        unchanged++;
                    }
                    case ABORTED -> unchanged++;
                }
            }

            RecoverySummary recoverySummary = new RecoverySummary(
                    aborted, completed, recoveryRequired, unchanged);
            summaryRef.set(recoverySummary);
            // With no changes, the current snapshot is returned as it is rather than as a rebuilt
            // copy.
            if (!changed) {
                return current;
            }
            return new MailSnapshot(
                    current.messages(),
                    attachments,
                    current.recovery(),
                    current.itemSendJournals(),
                    current.currencySendJournals(),
                    journals);
        });

        RecoverySummary summary = summaryRef.get();
        // This can happen only if mutate returned without invoking the lambda.
        if (summary == null) {
            throw new IllegalStateException("attachment-claim startup recovery produced no summary");
        }
        return summary;
    }

    /**
     * The journal always goes to RECOVERY_REQUIRED with the reason as its note. The attachment is
     * blocked only when it is not already CLAIMED, so a claimed attachment is never reverted.
     * recoveryRequired throws from any state without a RECOVERY_REQUIRED edge, such as COMPLETED.
     */
    private static RecoveryMutation markRecovery(AttachmentClaimJournal journal,
                                                 MailAttachment attachment,
                                                 Instant now,
                                                 String reason) {
        AttachmentClaimJournal recovery = journal.recoveryRequired(now, reason);
        MailAttachment blocked = attachment;
        if (attachment.claimState() != AttachmentClaimState.CLAIMED) {
            blocked = attachment.withClaimState(
                    AttachmentClaimState.RECOVERY_REQUIRED, now, reason);
        }
        return new RecoveryMutation(recovery, blocked);
    }

    /**
     * Prefers the journal's own note and falls back when it is null or blank.
     */
    private static String recoveryNote(AttachmentClaimJournal journal, String fallback) {
        String note = journal.recoveryNote();
        return note == null || note.isBlank() ? fallback : note;
    }

    private record RecoveryMutation(AttachmentClaimJournal journal, MailAttachment attachment) {}

    /**
     * Each journal visited raises exactly one counter, so total equals the number of journals in
     * the snapshot the mutation saw.
     */
    public record RecoverySummary(int aborted, int completed, int recoveryRequired, int unchanged) {

        public RecoverySummary {
            if (aborted < 0 || completed < 0 || recoveryRequired < 0 || unchanged < 0) {
                throw new IllegalArgumentException("recovery summary counts cannot be negative");
            }
        }

        public int total() {
            return aborted + completed + recoveryRequired + unchanged;
        }
    }
}
