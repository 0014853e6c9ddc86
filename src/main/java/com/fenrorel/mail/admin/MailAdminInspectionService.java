package com.fenrorel.mail.admin;

import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.SenderType;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailRecoveryRecord;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.item.ItemSendJournal;

import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Read-only inspection queries for operators. */
public final class MailAdminInspectionService {
    private final MailRepository repository;
    private final MailSettings settings;
    private final Clock clock;

    /**
     * Creates an inspection view over one repository.
     *
     * @param repository local mail repository
     * @param settings active runtime settings
     */
    public MailAdminInspectionService(MailRepository repository, MailSettings settings) {
        this(repository, settings, Clock.systemUTC());
    }

    MailAdminInspectionService(MailRepository repository, MailSettings settings, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Summarizes the current local mail truth.
     *
     * @return deterministic operational counts with no recipient-keyed payload
     */
    public StatusSummary status() {
        // One snapshot is read per call so every count below describes the same state; separate
        // repository reads could mix states from concurrent mutations.
        MailSnapshot snapshot = repository.snapshot();
        // The instant is fixed once so the past-expiry and protected counts agree on what
        // "expired" means for this call.
        Instant now = clock.instant();
        long activeMessages = snapshot.messages().values().stream()
            .filter(message -> message.status() == MailStatus.ACTIVE)
            .count();
        long unreadMessages = snapshot.messages().values().stream()
            .filter(message -> message.status() == MailStatus.ACTIVE && !message.read())
            .count();
        // Counts active mail already past expiry that maintenance has not yet moved to a terminal
        // state; it drops to zero only after expireDueMail runs.
        long pastExpiryActive = snapshot.messages().values().stream()
            .filter(message -> message.status() == MailStatus.ACTIVE && message.isExpiredAt(now))
            .count();
        // Protected means active, not sent by a player, and not yet expired; past-expiry mail is
        // excluded here even while still active.
        long protectedActive = snapshot.messages().values().stream()
            .filter(message -> message.status() == MailStatus.ACTIVE
                && message.sender().type() != SenderType.PLAYER
                && !message.isExpiredAt(now))
            .count();
        long availableAttachments = snapshot.attachments().values().stream()
            .filter(attachment -> attachment.claimState() == AttachmentClaimState.AVAILABLE)
            .count();
        long claimedAttachments = snapshot.attachments().values().stream()
            .filter(attachment -> attachment.claimState() == AttachmentClaimState.CLAIMED)
            .count();
        long recoveryAttachments = snapshot.attachments().values().stream()
            .filter(attachment -> attachment.claimState() == AttachmentClaimState.RECOVERY_REQUIRED)
            .count();
        // Each journal family is counted by its own state enum, so the three summaries never share
        // state names.
        JournalCounts item = itemJournalCounts(snapshot);
        JournalCounts currency = currencyJournalCounts(snapshot);
        JournalCounts claims = claimJournalCounts(snapshot);
        return new StatusSummary(
            snapshot.messages().size(),
            activeMessages,
            unreadMessages,
            pastExpiryActive,
            snapshot.attachments().size(),
            availableAttachments,
            claimedAttachments,
            recoveryAttachments,
            item,
            currency,
            claims,
            snapshot.recovery().size(),
            protectedActive,
            settings.protectedMailboxCapacity()
        );
    }

    /**
     * Finds a recipient mailbox from local mail references.
     *
     * @param recipientId caller-bound recipient identity
     * @return mailbox details, or empty when the recipient has no references
     */
    public Optional<MailboxInspection> mailbox(UUID recipientId) {
        // A null id yields empty rather than an exception, the same result as a recipient with no
        // mail.
        if (recipientId == null) return Optional.empty();
        MailSnapshot snapshot = repository.snapshot();
        Instant now = clock.instant();
        // Newest first; equal creation times fall back to the mail id's string form so the order
        // is repeatable between calls.
        List<MailMessage> messages = snapshot.messages().values().stream()
            .filter(message -> message.recipientId().equals(recipientId))
            .sorted(Comparator.comparing(MailMessage::createdAt).reversed()
                .thenComparing(message -> message.mailId().toString()))
            .toList();
        // A recipient with no retained mail, active or terminal, is reported as absent rather than
        // as an all-zero mailbox.
        if (messages.isEmpty()) return Optional.empty();
        long active = messages.stream().filter(message -> message.status() == MailStatus.ACTIVE).count();
        long unread = messages.stream()
            .filter(message -> message.status() == MailStatus.ACTIVE && !message.read())
            .count();
        long pastExpiry = messages.stream()
            .filter(message -> message.status() == MailStatus.ACTIVE && message.isExpiredAt(now))
            .count();
        long protectedActive = messages.stream()
            .filter(message -> message.status() == MailStatus.ACTIVE
                && message.sender().type() != SenderType.PLAYER
                && !message.isExpiredAt(now))
            .count();
        // Sums attachment ids over every retained message, terminal ones included, without
        // checking that each id still resolves to a record.
        long attachmentCount = messages.stream().flatMap(message -> message.attachmentIds().stream()).count();
        return Optional.of(new MailboxInspection(
            recipientId,
            messages.size(),
            active,
            unread,
            pastExpiry,
            attachmentCount,
            protectedActive,
            settings.protectedMailboxCapacity(),
            messages.stream().map(MailMessage::mailId).toList()
        ));
    }

    /**
     * Finds one mail and its attachments by id.
     *
     * @param mailId mail identity
     * @return complete local mail view, or empty when absent
     */
    public Optional<MailInspection> mail(UUID mailId) {
        if (mailId == null) return Optional.empty();
        MailSnapshot snapshot = repository.snapshot();
        MailMessage message = snapshot.messages().get(mailId);
        if (message == null) return Optional.empty();
        // Ids with no attachment record in the snapshot are dropped, so the list can be shorter
        // than message.attachmentIds().
        List<MailAttachment> attachments = message.attachmentIds().stream()
            .map(snapshot.attachments()::get)
            .filter(Objects::nonNull)
            .toList();
        return Optional.of(new MailInspection(message, attachments));
    }

    /**
     * Finds one attachment by stable id.
     *
     * @param attachmentId attachment identity
     * @return attachment record, or empty when absent
     */
    public Optional<MailAttachment> attachment(UUID attachmentId) {
        if (attachmentId == null) return Optional.empty();
        return Optional.ofNullable(repository.snapshot().attachments().get(attachmentId));
    }

    /**
     * Finds one item-send journal by id.
     *
     * @param journalId journal identity
     * @return journal, or empty when absent
     */
    public Optional<ItemSendJournal> itemJournal(UUID journalId) {
        if (journalId == null) return Optional.empty();
        return Optional.ofNullable(repository.snapshot().itemSendJournals().get(journalId));
    }

    /**
     * Finds one currency-send journal by id.
     *
     * @param journalId journal identity
     * @return journal, or empty when absent
     */
    public Optional<CurrencySendJournal> currencyJournal(UUID journalId) {
        if (journalId == null) return Optional.empty();
        return Optional.ofNullable(repository.snapshot().currencySendJournals().get(journalId));
    }

    /**
     * Finds one attachment-claim journal by id.
     *
     * @param journalId journal identity
     * @return journal, or empty when absent
     */
    public Optional<AttachmentClaimJournal> claimJournal(UUID journalId) {
        if (journalId == null) return Optional.empty();
        return Optional.ofNullable(repository.snapshot().attachmentClaimJournals().get(journalId));
    }

    /**
     * Returns quarantined source records, newest first, then by source key.
     *
     * @return immutable recovery report
     */
    public List<MailRecoveryRecord> recoveryRecords() {
        // Newest first by timestamp; records with the same timestamp are ordered by source key.
        return repository.snapshot().recovery().stream()
            .sorted(Comparator.comparing(MailRecoveryRecord::timestamp)
                .reversed()
                .thenComparing(MailRecoveryRecord::sourceKey))
            .toList();
    }

    /**
     * The switch has no default, so a new State constant fails compilation here until it is
     * classed as active or not.
     */
    private static JournalCounts itemJournalCounts(MailSnapshot snapshot) {
        long active = snapshot.itemSendJournals().values().stream()
            .filter(journal -> switch (journal.state()) {
                // Every state that is not recovery, completed or aborted counts as active, so
                // active plus the three terminal counts equals the total.
                case PREPARED, REMOVAL_IN_PROGRESS, ITEM_REMOVED, MAIL_COMMITTED -> true;
                case RECOVERY_REQUIRED, COMPLETED, ABORTED -> false;
            })
            .count();
        // State names rather than enum values are passed so one counting helper serves all three
        // unrelated enum types.
        return counts(snapshot.itemSendJournals().values().stream().map(journal -> journal.state().name()).toList(),
            active,
            ItemSendJournal.State.RECOVERY_REQUIRED.name(),
            ItemSendJournal.State.COMPLETED.name(),
            ItemSendJournal.State.ABORTED.name());
    }

    private static JournalCounts currencyJournalCounts(MailSnapshot snapshot) {
        long active = snapshot.currencySendJournals().values().stream()
            .filter(journal -> switch (journal.state()) {
                case PREPARED, WITHDRAW_IN_PROGRESS, WITHDRAW_APPLIED, MAIL_COMMITTED -> true;
                case RECOVERY_REQUIRED, COMPLETED, ABORTED -> false;
            })
            .count();
        return counts(snapshot.currencySendJournals().values().stream().map(journal -> journal.state().name()).toList(),
            active,
            CurrencySendJournal.State.RECOVERY_REQUIRED.name(),
            CurrencySendJournal.State.COMPLETED.name(),
            CurrencySendJournal.State.ABORTED.name());
    }

    private static JournalCounts claimJournalCounts(MailSnapshot snapshot) {
        long active = snapshot.attachmentClaimJournals().values().stream()
            .filter(journal -> switch (journal.state()) {
                case PREPARED, INSERTION_IN_PROGRESS, INSERTION_APPLIED, DEPOSIT_IN_PROGRESS,
                    DEPOSIT_APPLIED, ATTACHMENT_COMMITTED -> true;
                case RECOVERY_REQUIRED, COMPLETED, ABORTED -> false;
            })
            .count();
        return counts(snapshot.attachmentClaimJournals().values().stream().map(journal -> journal.state().name()).toList(),
            active,
            AttachmentClaimJournal.State.RECOVERY_REQUIRED.name(),
            AttachmentClaimJournal.State.COMPLETED.name(),
            AttachmentClaimJournal.State.ABORTED.name());
    }

    /**
     * Counts each named state by exact name match; a journal whose state matches none of the three
     * is only reflected in the total and, if selected by the caller, in active.
     */
    private static JournalCounts counts(List<String> states, long active, String recoveryState,
                                        String completedState, String abortedState) {
        long recovery = states.stream().filter(recoveryState::equals).count();
        long completed = states.stream().filter(completedState::equals).count();
        long aborted = states.stream().filter(abortedState::equals).count();
        return new JournalCounts(states.size(), active, recovery, completed, aborted);
    }

    /**
     * Global aggregate counts.
     *
     * @param totalMessages known mail records
     * @param activeMessages records not terminal
     * @param unreadMessages active unread records
     * @param pastExpiryActiveMessages active records whose retention elapsed before maintenance
     * @param totalAttachments known attachment records
     * @param availableAttachments attachments still available to claim
     * @param claimedAttachments attachments already claimed
     * @param recoveryAttachments attachment states requiring ordered repair
     * @param itemSendJournals item-send transaction counts
     * @param currencySendJournals currency-send transaction counts
     * @param claimJournals attachment-claim transaction counts
     * @param quarantinedRecords unresolved source records
     * @param protectedActiveMessages active non-player records that have not expired
     * @param protectedCapacityPerRecipient maximum protected active records for one recipient
     */
    public record StatusSummary(long totalMessages, long activeMessages, long unreadMessages,
                                long pastExpiryActiveMessages, long totalAttachments,
                                long availableAttachments, long claimedAttachments,
                                long recoveryAttachments, JournalCounts itemSendJournals,
                                JournalCounts currencySendJournals, JournalCounts claimJournals,
                                long quarantinedRecords, long protectedActiveMessages,
                                int protectedCapacityPerRecipient) {}

    /**
     * Counts for one durable journal family.
     *
     * @param total retained journals
     * @param active non-terminal journals
     * @param recoveryRequired journals requiring an ordered repair
     * @param completed completed journals retained until cleanup
     * @param aborted aborted journals
     */
    public record JournalCounts(long total, long active, long recoveryRequired,
                                long completed, long aborted) {}

    /**
     * Inspection result for a recipient mailbox.
     *
     * @param recipientId recipient identity
     * @param totalMessages retained mail records
     * @param activeMessages non-terminal records
     * @param unreadMessages active unread records
     * @param pastExpiryActiveMessages active records already eligible for expiry maintenance
     * @param attachmentCount sum of attachment ids across retained records
     * @param protectedActiveMessages active non-player records that have not expired
     * @param protectedCapacity maximum protected active records for this recipient
     * @param mailIds stable newest-first mail ids, without message bodies
     */
    public record MailboxInspection(UUID recipientId, long totalMessages, long activeMessages,
                                    long unreadMessages, long pastExpiryActiveMessages,
                                    long attachmentCount, long protectedActiveMessages,
                                    int protectedCapacity, List<UUID> mailIds) {
        /** Keeps the mailbox identity list immutable. */
        public MailboxInspection {
            // Copied so later changes to the caller's list do not show through; a null list or
            // null element throws here.
            mailIds = List.copyOf(mailIds);
        }
    }

    /**
     * One mail message and its current attachment records.
     *
     * @param message mail message
     * @param attachments attachments referenced by the mail
     */
    public record MailInspection(MailMessage message, List<MailAttachment> attachments) {
        /** Keeps the attachment list immutable and non-null. */
        public MailInspection {
            message = Objects.requireNonNull(message, "message");
            // Both the null check and the copy run before assignment, so a record always holds a
            // non-null, unmodifiable list.
            attachments = List.copyOf(Objects.requireNonNull(attachments, "attachments"));
        }
    }
}
