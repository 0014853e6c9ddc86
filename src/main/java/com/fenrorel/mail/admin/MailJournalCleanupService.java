/*
 * Deletes COMPLETED item-send, currency-send and attachment-claim journals whose last update is at
 * or before a cutoff of now minus the configured retention days, and only when the mail and
 * attachment records they describe still match them. cleanupCompleted runs all three passes inside
 * one repository.mutate callback, copying each journal map and removing eligible entries from the
 * copy. It then returns either the unchanged snapshot or a new one that keeps messages,
 * attachments and recovery records as they were. The per-family counts leave the callback through
 * an AtomicReference and come back as a CleanupSummary.
 */
package com.fenrorel.mail.admin;

import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.item.ItemSendJournal;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Removes only completed transaction records after their retention window. */
public final class MailJournalCleanupService {
    private final MailRepository repository;
    private final MailSettings settings;
    private final Clock clock;

    /**
     * Creates cleanup using the system clock.
     *
     * @param repository local mail repository
     * @param settings active runtime settings
     */
    public MailJournalCleanupService(MailRepository repository, MailSettings settings) {
        this(repository, settings, Clock.systemUTC());
    }

    MailJournalCleanupService(MailRepository repository, MailSettings settings, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Removes completed, independently coherent journals whose retention elapsed.
     *
     * @return deterministic cleanup counts
     */
    public CleanupSummary cleanupCompleted() {
        AtomicReference<CleanupSummary> summaryRef = new AtomicReference<>();
        // The cutoff is fixed once, before mutate, so every journal is judged against the same
        // instant. With 7 retention days, a journal updated exactly 7 days before now sits on the
        // cutoff and is still removed, because eligible only rejects times after it.
        Instant cutoff = clock.instant().minus(settings.completedJournalRetentionDays(), ChronoUnit.DAYS);
        repository.mutate(current -> {
            Map<UUID, ItemSendJournal> itemJournals = new LinkedHashMap<>(current.itemSendJournals());
            Map<UUID, CurrencySendJournal> currencyJournals = new LinkedHashMap<>(current.currencySendJournals());
            Map<UUID, AttachmentClaimJournal> claimJournals = new LinkedHashMap<>(current.attachmentClaimJournals());
            int itemRemoved = 0;
            int currencyRemoved = 0;
            int claimRemoved = 0;
            // The loops read the original maps and remove from the copies; removing from the map
            // being iterated would throw ConcurrentModificationException.
            for (ItemSendJournal journal : current.itemSendJournals().values()) {
                // The cheap state and age check runs first, so the coherence lookups are only made
                // for completed, old-enough journals.
                if (eligible(journal, cutoff) && itemPayloadCoherent(current, journal)) {
                    itemJournals.remove(journal.journalId());
                    itemRemoved++;
                }
            }
            for (CurrencySendJournal journal : current.currencySendJournals().values()) {
                if (eligible(journal, cutoff) && currencyPayloadCoherent(current, journal)) {
                    currencyJournals.remove(journal.journalId());
                    currencyRemoved++;
                }
            }
            for (AttachmentClaimJournal journal : current.attachmentClaimJournals().values()) {
                if (eligible(journal, cutoff) && claimPayloadCoherent(current, journal)) {
                    claimJournals.remove(journal.journalId());
                    claimRemoved++;
                }
            }
            summaryRef.set(new CleanupSummary(itemRemoved, currencyRemoved, claimRemoved));
            // When nothing was removed, the same snapshot instance is handed back instead of an
            // equal copy.
            if (itemRemoved == 0 && currencyRemoved == 0 && claimRemoved == 0) return current;
            return new MailSnapshot(current.messages(), current.attachments(), current.recovery(),
                itemJournals, currencyJournals, claimJournals);
        });
        CleanupSummary summary = summaryRef.get();
        // The callback sets the reference on each run that reaches the summary step, so null here
        // means mutate returned without running it that far.
        if (summary == null) {
            throw new IllegalStateException("journal cleanup produced no summary");
        }
        return summary;
    }

    /**
     * A journal is eligible only in state COMPLETED with an updatedAt at or before the cutoff; the
     * other two overloads apply the same rule to their own state enums.
     */
    private static boolean eligible(ItemSendJournal journal, Instant cutoff) {
        return journal.state() == ItemSendJournal.State.COMPLETED
            && !journal.updatedAt().isAfter(cutoff);
    }

    private static boolean eligible(CurrencySendJournal journal, Instant cutoff) {
        return journal.state() == CurrencySendJournal.State.COMPLETED
            && !journal.updatedAt().isAfter(cutoff);
    }

    private static boolean eligible(AttachmentClaimJournal journal, Instant cutoff) {
        return journal.state() == AttachmentClaimJournal.State.COMPLETED
            && !journal.updatedAt().isAfter(cutoff);
    }

    /**
     * Holds for an item journal when its mail exists for the same recipient with an attachment id
     * list equal to the journal's. Each listed attachment must also exist and point back to that
     * mail and recipient. An empty list on both sides passes the loop with nothing to check.
     */
    private static boolean itemPayloadCoherent(MailSnapshot snapshot,
                                               ItemSendJournal journal) {
        MailMessage message = snapshot.messages().get(journal.mailId());
        if (message == null
            || !message.recipientId().equals(journal.recipientId())
            || !message.attachmentIds().equals(journal.attachmentIds())) {
            return false;
        }
        for (UUID attachmentId : journal.attachmentIds()) {
            MailAttachment attachment = snapshot.attachments().get(attachmentId);
            if (attachment == null
                || !attachment.mailId().equals(journal.mailId())
                || !attachment.recipientId().equals(journal.recipientId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A currency journal needs its mail to carry exactly one attachment id, equal to the
     * journal's. That attachment must exist and point back to the same mail and recipient.
     */
    private static boolean currencyPayloadCoherent(MailSnapshot snapshot,
                                                   CurrencySendJournal journal) {
        MailMessage message = snapshot.messages().get(journal.mailId());
        MailAttachment attachment = snapshot.attachments().get(journal.attachmentId());
        return message != null
            && attachment != null
            && message.recipientId().equals(journal.recipientId())
            && message.attachmentIds().size() == 1
            && message.attachmentIds().getFirst().equals(journal.attachmentId())
            && attachment.mailId().equals(journal.mailId())
            && attachment.recipientId().equals(journal.recipientId());
    }

    /**
     * Only the attachment is checked here, not the mail. It must match the journal's mail,
     * recipient and type and be CLAIMED, so a journal whose attachment is in any other claim state
     * is kept.
     */
    private static boolean claimPayloadCoherent(MailSnapshot snapshot,
                                                AttachmentClaimJournal journal) {
        MailAttachment attachment = snapshot.attachments().get(journal.attachmentId());
        return attachment != null
            && attachment.mailId().equals(journal.mailId())
            && attachment.recipientId().equals(journal.recipientId())
            && attachment.type() == journal.attachmentType()
            && attachment.claimState() == AttachmentClaimState.CLAIMED;
    }

    /**
     * Deterministic cleanup counts.
     *
     * @param itemSendRemoved completed item-send records deleted
     * @param currencySendRemoved completed currency-send records deleted
     * @param claimRemoved completed attachment-claim records deleted
     */
    public record CleanupSummary(int itemSendRemoved, int currencySendRemoved, int claimRemoved) {
        /** Validates the counts. */
        public CleanupSummary {
            // Negative counts are rejected; totalRemoved adds the three families together.
            if (itemSendRemoved < 0 || currencySendRemoved < 0 || claimRemoved < 0) {
                throw new IllegalArgumentException("cleanup counts cannot be negative");
            }
        }
        /** @return every journal removed */
        public int totalRemoved() { return itemSendRemoved + currencySendRemoved + claimRemoved; }
    }
}
