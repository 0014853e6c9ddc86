/*
 * recover() reads the clock once and then does all its work inside a single repository.mutate
 * callback. That callback copies the message, attachment and journal maps, walks every journal in
 * the current snapshot, and writes each replacement journal and any newly built mail payload into
 * the copies. The per-state counts leave the callback through an AtomicReference and are returned
 * as a RecoverySummary. When no journal changes, the callback hands back the current snapshot
 * itself.
 */
package com.fenrorel.mail.send.currency;

import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Recovers currency-send journals left unfinished by a restart. An ambiguous
 * withdrawal is escalated instead of retried. MAIL_COMMITTED may only become
 * COMPLETED when its recipient mail and attachment are consistent. All recovery
 * changes are applied in one repository mutation.
 */
public final class CurrencySendStartupRecovery {
    private final MailRepository repository;
    private final Clock clock;

    public CurrencySendStartupRecovery(MailRepository repository) {
        this(repository, Clock.systemUTC());
    }

    /**
     * Package-private so a fixed Clock can be supplied; the public constructor uses the system UTC
     * clock.
     */
    CurrencySendStartupRecovery(MailRepository repository, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public RecoverySummary recover() {
        // Holds the result produced inside the lambda, because a lambda cannot assign a local
        // variable of the enclosing method.
        AtomicReference<RecoverySummary> summaryRef = new AtomicReference<>();
        // One instant is shared by every transition in this run. transition throws if this instant
        // is earlier than a journal's updatedAt.
        Instant now = clock.instant();
        repository.mutate(current -> {
            // The snapshot's maps are copied before being written to. Because checks read these
            // copies, a payload committed for one journal makes its IDs count as occupied for
            // later journals in the same loop.
            Map<UUID, MailMessage> messages = new LinkedHashMap<>(current.messages());
            Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
            Map<UUID, CurrencySendJournal> journals = new LinkedHashMap<>(current.currencySendJournals());
            int aborted = 0;
            int completed = 0;
            int recoveryRequired = 0;
            int unchanged = 0;
            boolean changed = false;

            // The loop iterates the snapshot's own journal map while writing only to the copy, so
            // replacing entries never modifies the collection being iterated.
            for (CurrencySendJournal original : current.currencySendJournals().values()) {
                CurrencySendJournal next = original;
                switch (original.state()) {
                    case PREPARED -> {
                        next = original.transition(CurrencySendJournal.State.ABORTED, now,
                                "startup recovery: withdrawal never began");
                        aborted++;
                    }
                    case WITHDRAW_IN_PROGRESS -> {
                        next = original.recoveryRequired(now,
                                "server restarted while economy withdrawal was in progress");
                        recoveryRequired++;
                    }
                    case WITHDRAW_APPLIED -> {
                        // The payload is written only when neither the mail ID nor the attachment
                        // ID already exists. For example, if another message already has this
                        // journal's mailId, nothing is written and the journal escalates instead.
                        if (futureIdsAreUnused(original, messages, attachments)) {
                            commitMailPayload(original, messages, attachments);
                            // Two chained transitions at the same instant are valid because the
                            // time check allows equal times. The null note clears any earlier
                            // note.
                            next = original.transition(CurrencySendJournal.State.MAIL_COMMITTED, now, null)
                                    .transition(CurrencySendJournal.State.COMPLETED, now, null);
                            completed++;
                        } else {
                            next = original.recoveryRequired(now,
                                    "future mail or attachment ID is already occupied");
                            recoveryRequired++;
                        }
                    }
                    case MAIL_COMMITTED -> {
                        if (committedPayloadMatches(original, messages, attachments)) {
                            next = original.transition(CurrencySendJournal.State.COMPLETED, now, null);
                            completed++;
                        } else {
                            next = original.recoveryRequired(now,
                                    "MAIL_COMMITTED journal payload is missing or inconsistent");
                            recoveryRequired++;
                        }
                    }
                    // Terminal states keep the original reference, so only they skip the
                    // write-back below.
                    case COMPLETED, RECOVERY_REQUIRED, ABORTED -> unchanged++;
                }
                // A reference comparison is enough here, because every non-terminal branch assigns
                // a new record from transition or recoveryRequired.
                if (next != original) {
                    journals.put(original.journalId(), next);
                    changed = true;
                }
            }

            RecoverySummary computed = new RecoverySummary(
                    aborted, completed, recoveryRequired, unchanged);
            summaryRef.set(computed);
            if (!changed) return current;
            // The new snapshot uses the copied message, attachment and journal maps and passes the
            // other parts through from current.
            return new MailSnapshot(messages, attachments, current.recovery(),
                    current.itemSendJournals(), journals, current.attachmentClaimJournals());
        });
        RecoverySummary summary = summaryRef.get();
        // A null summary here means the callback never ran during mutate.
        if (summary == null) {
            throw new IllegalStateException("currency-send startup recovery produced no summary");
        }
        return summary;
    }

    private static boolean futureIdsAreUnused(
            CurrencySendJournal journal,
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments
    ) {
        return !messages.containsKey(journal.mailId())
                && !attachments.containsKey(journal.attachmentId());
    }

    private static void commitMailPayload(
            CurrencySendJournal journal,
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments
    ) {
        // The attachment and message are stamped with the journal's createdAt, not the recovery
        // time, so the mail appears as of the original send.
        CurrencyAttachment attachment = CurrencyAttachment.available(
                journal.attachmentId(),
                journal.mailId(),
                journal.recipientId(),
                journal.currencyId(),
                journal.amount(),
                journal.createdAt()
        );
        attachments.put(attachment.attachmentId(), attachment);
        // The message lists exactly one attachment and carries the journal ID in its metadata.
        // committedPayloadMatches later checks that single-element list.
        messages.put(journal.mailId(), MailMessage.create(
                journal.mailId(),
                journal.recipientId(),
                SenderIdentity.player(journal.senderId(), journal.senderDisplayName()),
                journal.subject(),
                journal.body(),
                journal.createdAt(),
                journal.expiresAt(),
                List.of(journal.attachmentId()),
                Map.of("currency-send-journal-id", journal.journalId().toString())
        ));
    }

    private static boolean committedPayloadMatches(
            CurrencySendJournal journal,
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments
    ) {
        MailMessage message = messages.get(journal.mailId());
        // A null sender ID is treated as a mismatch rather than passed to equals. The attachment
        // list must equal exactly [attachmentId], so a message with extra attachments does not
        // match.
        if (message == null
                || !message.recipientId().equals(journal.recipientId())
                || !message.attachmentIds().equals(List.of(journal.attachmentId()))
                || message.sender().senderId() == null
                || !message.sender().senderId().equals(journal.senderId())) {
            return false;
        }
        MailAttachment attachment = attachments.get(journal.attachmentId());
        // A missing attachment, or one that is not a CurrencyAttachment, fails the pattern match
        // and counts as inconsistent.
        if (!(attachment instanceof CurrencyAttachment currencyAttachment)) return false;
        // The amount must match exactly by Double.compare, with no tolerance; for example, 10.0
        // against 10.000001 is a mismatch.
        return currencyAttachment.mailId().equals(journal.mailId())
                && currencyAttachment.recipientId().equals(journal.recipientId())
                && currencyAttachment.currencyId().equals(journal.currencyId())
                && Double.compare(currencyAttachment.amount(), journal.amount()) == 0;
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
         * Equals the number of journals walked in the run, since each loop iteration increments
         * exactly one of the four counters.
         */
        public int total() {
            return aborted + completed + recoveryRequired + unchanged;
        }
    }
}
