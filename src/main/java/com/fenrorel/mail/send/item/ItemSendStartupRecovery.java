/*
 * Settles, inside one repository mutation, the journals that were left in flight. A journal is
 * aborted if removal never began, and its mail is committed when items were removed but the mail
 * was not written. It is completed when the committed mail checks out. Every other unsettled case
 * is flagged RECOVERY_REQUIRED. Messages and attachments are changed in working copies, and a new
 * snapshot is returned only when some journal changed.
 */
package com.fenrorel.mail.send.item;

import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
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
 * Startup reconciliation of item-send journals left unfinished by a previous
 * run; journals that cannot be settled automatically are marked
 * RECOVERY_REQUIRED.
 */
public final class ItemSendStartupRecovery {
    private final MailRepository repository;
    private final Clock clock;

    public ItemSendStartupRecovery(MailRepository repository) {
        this(repository, Clock.systemUTC());
    }

    ItemSendStartupRecovery(MailRepository repository, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * One instant is used for every transition in a run. A journal whose updatedAt is later than
     * that instant makes transition throw, and the exception leaves recover.
     */
    public RecoverySummary recover() {
        // The lambda cannot assign a local variable, so the summary it builds is passed out
        // through this reference.
        AtomicReference<RecoverySummary> summaryRef = new AtomicReference<>();
        Instant now = clock.instant();
        repository.mutate(current -> {
            Map<UUID, MailMessage> messages = new LinkedHashMap<>(current.messages());
            Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
            Map<UUID, ItemSendJournal> journals = new LinkedHashMap<>(current.itemSendJournals());

            int aborted = 0;
            int completed = 0;
            int recoveryRequired = 0;
            int unchanged = 0;
            boolean changed = false;

            // The loop iterates the original map while writing into the copies. A payload
            // committed for one journal is already in messages and attachments when the next
            // journal's IDs are checked.
            for (ItemSendJournal original : current.itemSendJournals().values()) {
                ItemSendJournal next = original;
                switch (original.state()) {
                    case PREPARED -> {
                        next = original.transition(ItemSendJournal.State.ABORTED, now,
                                "startup recovery: inventory removal never began");
                        aborted++;
                    }
                    case REMOVAL_IN_PROGRESS -> {
                        next = original.recoveryRequired(now,
                                "server restarted while inventory removal was in progress");
                        recoveryRequired++;
                    }
                    // The IDs are checked before writing, so existing mail or attachments are
                    // never overwritten. Both transitions use the same instant, moving
                    // ITEM_REMOVED to MAIL_COMMITTED and then COMPLETED. For example, a journal
                    // with two selections adds two attachments and one message, then counts once
                    // under completed.
                    case ITEM_REMOVED -> {
                        if (futureIdsAreUnused(original, messages, attachments)) {
                            commitMailPayload(original, messages, attachments);
                            next = original.transition(ItemSendJournal.State.MAIL_COMMITTED, now, null)
                                    .transition(ItemSendJournal.State.COMPLETED, now, null);
                            completed++;
                        } else {
                            next = original.recoveryRequired(now,
                                    "future mail or attachment IDs are already occupied");
                            recoveryRequired++;
                        }
                    }
                    case MAIL_COMMITTED -> {
                        if (committedPayloadMatches(original, messages, attachments)) {
                            next = original.transition(ItemSendJournal.State.COMPLETED, now, null);
                            completed++;
                        } else {
                            next = original.recoveryRequired(now,
                                    "MAIL_COMMITTED journal payload is missing or inconsistent");
                            recoveryRequired++;
                        }
                    }
                    case COMPLETED, RECOVERY_REQUIRED, ABORTED -> unchanged++;
                }
                // Identity comparison works here because each transition returns a new instance.
                // Terminal journals keep their original object.
                if (next != original) {
                    journals.put(original.journalId(), next);
                    changed = true;
                }
            }

            RecoverySummary summary = new RecoverySummary(
                    aborted, completed, recoveryRequired, unchanged);
            summaryRef.set(summary);
            // If only terminal journals exist, the current snapshot is returned unchanged, and the
            // counts appear only in unchanged.
            if (!changed) {
                return current;
            }
            return new MailSnapshot(
                    messages,
                    attachments,
                    current.recovery(),
                    journals,
                    current.currencySendJournals(),
                    current.attachmentClaimJournals()
            );
        });
        RecoverySummary summary = summaryRef.get();
        if (summary == null) {
            throw new IllegalStateException("item-send startup recovery produced no summary");
        }
        return summary;
    }

    private static boolean futureIdsAreUnused(
            ItemSendJournal journal,
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments
    ) {
        if (messages.containsKey(journal.mailId())) {
            return false;
        }
        for (UUID attachmentId : journal.attachmentIds()) {
            if (attachments.containsKey(attachmentId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attachment i holds a clone of selection i's item. All parts take journal.createdAt rather
     * than the recovery time, so the mail looks as if sent at journal creation. The message
     * metadata links it back to the journal ID.
     */
    private static void commitMailPayload(
            ItemSendJournal journal,
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments
    ) {
        for (int index = 0; index < journal.selections().size(); index++) {
            UUID attachmentId = journal.attachmentIds().get(index);
            attachments.put(attachmentId, ItemAttachment.available(
                    attachmentId,
                    journal.mailId(),
                    journal.recipientId(),
                    journal.selections().get(index).item(),
                    journal.createdAt()
            ));
        }
        messages.put(journal.mailId(), MailMessage.create(
                journal.mailId(),
                journal.recipientId(),
                SenderIdentity.player(
                    journal.senderId(), journal.senderDisplayName()),
                journal.subject(),
                journal.body(),
                journal.createdAt(),
                journal.expiresAt(),
                journal.attachmentIds(),
                Map.of("item-send-journal-id", journal.journalId().toString())
        ));
    }

    /**
     * The check covers recipient, sender ID, the ordered attachment ID list, each attachment's
     * type, mail and recipient, and each item's similarity and amount. Subject, body and expiry
     * are not compared.
     */
    private static boolean committedPayloadMatches(
            ItemSendJournal journal,
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments
    ) {
        MailMessage message = messages.get(journal.mailId());
        if (message == null
                || !message.recipientId().equals(journal.recipientId())
                || !message.attachmentIds().equals(journal.attachmentIds())
                || message.sender().senderId() == null
                || !message.sender().senderId().equals(journal.senderId())) {
            return false;
        }
        for (int index = 0; index < journal.attachmentIds().size(); index++) {
            UUID attachmentId = journal.attachmentIds().get(index);
            MailAttachment attachment = attachments.get(attachmentId);
            if (!(attachment instanceof ItemAttachment itemAttachment)
                    || !itemAttachment.mailId().equals(journal.mailId())
                    || !itemAttachment.recipientId().equals(journal.recipientId())) {
                return false;
            }
            var expected = journal.selections().get(index).item();
            var actual = itemAttachment.item();
            if (!actual.isSimilar(expected) || actual.getAmount() != expected.getAmount()) {
                return false;
            }
        }
        return true;
    }

    public record RecoverySummary(
            int aborted,
            int completed,
            int recoveryRequired,
            int unchanged
    ) {
        public RecoverySummary {
            if (aborted < 0 || completed < 0 || recoveryRequired < 0 || unchanged < 0) {
                throw new IllegalArgumentException("recovery summary counts cannot be negative");
            }
        }

        /**
         * Adds the four counts, which together cover every journal seen in one run.
         */
        public int total() {
            return aborted + completed + recoveryRequired + unchanged;
        }
    }
}
