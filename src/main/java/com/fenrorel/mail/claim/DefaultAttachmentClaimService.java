/*
 * Claims a mail attachment for its recipient by recording a durable claim journal before any
 * inventory or economy call, then moving that journal through checkpoints. claim runs a prepare
 * mutation that checks the attachment and its open journals and adds a PREPARED journal, then
 * sends item attachments to claimItem and currency attachments to claimCurrency. Each path
 * persists an in-progress state before the external call and an applied state after a confirmed
 * result. It then marks the attachment CLAIMED and the journal ATTACHMENT_COMMITTED in one
 * mutation, and finally moves the journal to COMPLETED. A clean rejection aborts the journal,
 * while an untrustworthy outcome moves the journal and attachment to RECOVERY_REQUIRED, and every
 * state change first checks that the stored journal is still in the expected state.
 */
package com.fenrorel.mail.claim;

import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.economy.CurrencyEconomyGateway;
import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * All repository writes go through repository.mutate with a function from the current snapshot to
 * a new one, and each function copies the maps it changes instead of editing the snapshot's own.
 */
public final class DefaultAttachmentClaimService implements AttachmentClaimService {

    private final MailRepository repository;
    private final MailSettings settings;
    private final ItemClaimInventoryGateway itemGateway;
    private final CurrencyEconomyGateway economyGateway;
    /**
     * Read once per step before the mutation, so each journal or attachment change made in that
     * step carries the same instant.
     */
    private final Clock clock;
    /**
     * Source of journal ids; nextUnusedUuid draws from it until an id is free in every keyed map
     * of the snapshot.
     */
    private final Supplier<UUID> uuidSupplier;

    /**
     * Uses the system UTC clock and random UUIDs; the package-private constructor below lets tests
     * supply a fixed clock and predictable ids.
     */
    public DefaultAttachmentClaimService(
            MailRepository repository,
            MailSettings settings,
            ItemClaimInventoryGateway itemGateway,
            CurrencyEconomyGateway economyGateway
    ) {
        this(repository, settings, itemGateway, economyGateway, Clock.systemUTC(), UUID::randomUUID);
    }

    /**
     * Every dependency is required, and a null one throws NullPointerException naming the
     * parameter.
     */
    DefaultAttachmentClaimService(
            MailRepository repository,
            MailSettings settings,
            ItemClaimInventoryGateway itemGateway,
            CurrencyEconomyGateway economyGateway,
            Clock clock,
            Supplier<UUID> uuidSupplier
    ) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.itemGateway = Objects.requireNonNull(itemGateway, "itemGateway");
        this.economyGateway = Objects.requireNonNull(economyGateway, "economyGateway");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.uuidSupplier = Objects.requireNonNull(uuidSupplier, "uuidSupplier");
    }

    /**
     * A null recipient or attachment id is reported as ATTACHMENT_NOT_FOUND without touching the
     * repository, and the result may then carry a null attachment id.
     */
    @Override
    public AttachmentClaimResult claim(UUID recipientId, UUID attachmentId) {
        if (recipientId == null || attachmentId == null) {
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.ATTACHMENT_NOT_FOUND,
                    attachmentId,
                    "recipientId and attachmentId are required"
            );
        }
        // The mutation lambda cannot assign local variables, so prepare reports back through these
        // references: a rejection means the snapshot was returned unchanged, and a prepared claim
        // means a PREPARED journal was added.
        AtomicReference<AttachmentClaimResult> rejection = new AtomicReference<>();
        AtomicReference<PreparedClaim> preparedRef = new AtomicReference<>();
        Instant now = this.clock.instant();
        try {
            this.repository.mutate(snapshot -> this.prepare(snapshot, recipientId, attachmentId, now, rejection, preparedRef));
        } catch (MailPersistenceException exception) {
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.PERSISTENCE_FAILURE,
                    attachmentId,
                    "claim intent could not be persisted safely"
            );
        }
        if (rejection.get() != null) {
            return rejection.get();
        }
        PreparedClaim prepared = preparedRef.get();
        // When prepare runs it always sets one of the two references, so both being empty means
        // the mutation ended without running prepare to its end.
        if (prepared == null) {
            throw new IllegalStateException("claim prepare mutation produced no result");
        }
        // The journal handed on is in state PREPARED, which is the expected state for the first
        // transition in both paths.
        return switch (prepared.attachment().type()) {
            case ITEM -> this.claimItem(prepared.journal(), (ItemAttachment) prepared.attachment());
            case CURRENCY -> this.claimCurrency(prepared.journal(), (CurrencyAttachment) prepared.attachment());
        };
    }

    /**
     * Checks run in order: existence, ownership, CLAIMED, RECOVERY_REQUIRED, then any open
     * journal; the first failing check sets the rejection and returns the snapshot unchanged.
     */
    private MailSnapshot prepare(
            MailSnapshot current,
            UUID recipientId,
            UUID attachmentId,
            Instant now,
            AtomicReference<AttachmentClaimResult> rejection,
            AtomicReference<PreparedClaim> preparedRef
    ) {
        MailAttachment attachment = current.attachments().get(attachmentId);
        if (attachment == null) {
            rejection.set(AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.ATTACHMENT_NOT_FOUND,
                    attachmentId,
                    "attachment does not exist"
            ));
            return current;
        }
        if (!attachment.recipientId().equals(recipientId)) {
            rejection.set(AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.NOT_OWNER,
                    attachmentId,
                    "attachment belongs to another player"
            ));
            return current;
        }
        if (attachment.claimState() == AttachmentClaimState.CLAIMED) {
            rejection.set(AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.ALREADY_CLAIMED,
                    attachmentId,
                    "attachment has already been claimed"
            ));
            return current;
        }
        if (attachment.claimState() == AttachmentClaimState.RECOVERY_REQUIRED) {
            rejection.set(AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.RECOVERY_REQUIRED,
                    attachmentId,
                    "attachment is blocked by recovery state"
            ));
            return current;
        }
        // Any journal for this attachment that is not ABORTED or COMPLETED blocks a new claim; for
        // example a journal in DEPOSIT_IN_PROGRESS gives CLAIM_IN_PROGRESS, while one in
        // RECOVERY_REQUIRED gives RECOVERY_REQUIRED, and the blocking journal's id is returned
        // with it.
        AttachmentClaimJournal existing = unresolvedJournal(current, attachmentId);
        if (existing != null) {
            AttachmentClaimResult.Status status = existing.state() == AttachmentClaimJournal.State.RECOVERY_REQUIRED
                    ? AttachmentClaimResult.Status.RECOVERY_REQUIRED
                    : AttachmentClaimResult.Status.CLAIM_IN_PROGRESS;
            rejection.set(AttachmentClaimResult.failure(
                    status,
                    existing.journalId(),
                    attachmentId,
                    "attachment already has an unresolved claim journal"
            ));
            return current;
        }

        // The new id must not clash with a key in any journal, message or attachment map of the
        // snapshot.
        UUID journalId = this.nextUnusedUuid(current);
        AttachmentClaimJournal journal = AttachmentClaimJournal.prepared(
                journalId,
                attachment.attachmentId(),
                attachment.mailId(),
                attachment.recipientId(),
                attachment.type(),
                now
        );
        // A new LinkedHashMap keeps the existing journals in their order and appends the new one,
        // leaving the snapshot's own map untouched.
        Map<UUID, AttachmentClaimJournal> journals = new LinkedHashMap<>(current.attachmentClaimJournals());
        journals.put(journalId, journal);
        // Set inside the mutation; if mutate then throws MailPersistenceException, claim returns
        // PERSISTENCE_FAILURE before it reads this reference.
        preparedRef.set(new PreparedClaim(journal, attachment));
        return new MailSnapshot(
                current.messages(),
                current.attachments(),
                current.recovery(),
                current.itemSendJournals(),
                current.currencySendJournals(),
                journals
        );
    }

    /**
     * Steps: preflight, PREPARED to INSERTION_IN_PROGRESS, insert, INSERTION_APPLIED, attachment
     * commit, COMPLETED, then marker cleanup.
     */
    private AttachmentClaimResult claimItem(AttachmentClaimJournal prepared, ItemAttachment attachment) {
        ItemClaimInventoryGateway.PreflightResult preflight;
        try {
            preflight = this.itemGateway.preflight(prepared, attachment);
        } catch (RuntimeException exception) {
            this.markRecoveryBestEffort(prepared.journalId(), AttachmentClaimJournal.State.PREPARED,
                    "item claim preflight threw: " + exception.getClass().getSimpleName());
            return this.recoveryResult(prepared, "item claim preflight could not be trusted");
        }
        // Offline and no-capacity results mean nothing was inserted, so the journal is aborted and
        // the attachment stays AVAILABLE; an ABORTED journal no longer blocks a later claim.
        if (preflight.status() == ItemClaimInventoryGateway.PreflightStatus.RECIPIENT_OFFLINE) {
            this.abortBestEffort(prepared, preflight.message());
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.RECIPIENT_OFFLINE,
                    prepared.journalId(),
                    prepared.attachmentId(),
                    preflight.message()
            );
        }
        if (preflight.status() == ItemClaimInventoryGateway.PreflightStatus.NO_CAPACITY) {
            this.abortBestEffort(prepared, preflight.message());
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.NO_CAPACITY,
                    prepared.journalId(),
                    prepared.attachmentId(),
                    preflight.message()
            );
        }
        // A marker conflict is treated as untrustworthy and blocks the attachment for recovery,
        // not as a plain rejection.
        if (preflight.status() == ItemClaimInventoryGateway.PreflightStatus.MARKER_CONFLICT) {
            this.markRecoveryBestEffort(
                    prepared.journalId(),
                    AttachmentClaimJournal.State.PREPARED,
                    preflight.message()
            );
            return this.recoveryResult(prepared, preflight.message());
        }

        // insert runs only after INSERTION_IN_PROGRESS is stored; if that write fails the journal
        // stays PREPARED, which unresolvedJournal still counts as open, so later claims get
        // CLAIM_IN_PROGRESS.
        AttachmentClaimJournal inProgress;
        try {
            inProgress = this.transition(
                    prepared.journalId(),
                    AttachmentClaimJournal.State.PREPARED,
                    AttachmentClaimJournal.State.INSERTION_IN_PROGRESS,
                    null
            );
        } catch (MailPersistenceException exception) {
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.PERSISTENCE_FAILURE,
                    prepared.journalId(),
                    prepared.attachmentId(),
                    "item insertion was not started because the custody checkpoint could not persist"
            );
        }

        ItemClaimInventoryGateway.InsertionResult insertion;
        try {
            // The gateway receives the in-progress journal, whose id and state match what is now
            // stored.
            insertion = this.itemGateway.insert(inProgress, attachment);
        } catch (RuntimeException exception) {
            this.markRecoveryBestEffort(inProgress.journalId(),
                    AttachmentClaimJournal.State.INSERTION_IN_PROGRESS,
                    "item insertion threw before a trustworthy result: " + exception.getClass().getSimpleName());
            return this.recoveryResult(inProgress, "item insertion outcome is not trustworthy");
        }
        // abortBestEffort uses the journal's own state, here INSERTION_IN_PROGRESS, as the
        // expected state for the abort.
        if (insertion.status() == ItemClaimInventoryGateway.InsertionStatus.NOT_INSERTED) {
            this.abortBestEffort(inProgress, insertion.message());
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.ITEM_INSERTION_REJECTED,
                    inProgress.journalId(),
                    inProgress.attachmentId(),
                    insertion.message()
            );
        }
        if (insertion.status() == ItemClaimInventoryGateway.InsertionStatus.AMBIGUOUS) {
            this.markRecoveryBestEffort(inProgress.journalId(),
                    AttachmentClaimJournal.State.INSERTION_IN_PROGRESS,
                    insertion.message());
            return this.recoveryResult(inProgress, insertion.message());
        }

        // If INSERTION_APPLIED cannot be stored, the item is already in the inventory, so recovery
        // is marked from INSERTION_IN_PROGRESS, the state still on record.
        AttachmentClaimJournal applied;
        try {
            applied = this.transition(
                    inProgress.journalId(),
                    AttachmentClaimJournal.State.INSERTION_IN_PROGRESS,
                    AttachmentClaimJournal.State.INSERTION_APPLIED,
                    null
            );
        } catch (MailPersistenceException exception) {
            this.markRecoveryBestEffort(inProgress.journalId(),
                    AttachmentClaimJournal.State.INSERTION_IN_PROGRESS,
                    "item insertion was confirmed but INSERTION_APPLIED could not persist");
            return this.recoveryResult(inProgress, "item was inserted but the durable custody checkpoint failed");
        }

        // A failed commit leaves the journal at INSERTION_APPLIED, which records that the item was
        // delivered, so only a recovery result is returned and the journal is not re-marked.
        AttachmentClaimJournal committed;
        try {
            committed = this.commitAttachment(applied, AttachmentClaimJournal.State.INSERTION_APPLIED);
        } catch (RuntimeException exception) {
            return this.recoveryResult(applied, "item was inserted; attachment commit must finish from the durable journal");
        }
        // If COMPLETED is not stored the journal stays ATTACHMENT_COMMITTED, but the attachment is
        // already CLAIMED, so prepare rejects a repeat claim with ALREADY_CLAIMED before looking
        // at journals.
        this.finishCompletedBestEffort(committed);
        try {
            // Cleanup comes after the commit so that its failure cannot undo or block the claim.
            this.itemGateway.cleanupMarker(committed, attachment);
        } catch (RuntimeException ignored) {
            // A failed marker cleanup must not downgrade a committed custody transition.
        }
        return AttachmentClaimResult.claimed(committed.journalId(), committed.attachmentId());
    }

    /**
     * Only the server's configured currency is accepted; a mismatch aborts from PREPARED before
     * any checkpoint, leaving the attachment AVAILABLE.
     */
    private AttachmentClaimResult claimCurrency(AttachmentClaimJournal prepared, CurrencyAttachment attachment) {
        if (!this.settings.currencyId().equals(attachment.currencyId())) {
            this.abortBestEffort(prepared, "currency attachment is not supported by this server");
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.UNSUPPORTED_CURRENCY,
                    prepared.journalId(),
                    prepared.attachmentId(),
                    "unsupported currency ID: " + attachment.currencyId()
            );
        }

        AttachmentClaimJournal inProgress;
        try {
            // The deposit starts only once DEPOSIT_IN_PROGRESS is stored; a failed write returns
            // PERSISTENCE_FAILURE with the journal still PREPARED.
            inProgress = this.transition(
                    prepared.journalId(),
                    AttachmentClaimJournal.State.PREPARED,
                    AttachmentClaimJournal.State.DEPOSIT_IN_PROGRESS,
                    null
            );
        } catch (MailPersistenceException exception) {
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.PERSISTENCE_FAILURE,
                    prepared.journalId(),
                    prepared.attachmentId(),
                    "currency deposit was not started because the custody checkpoint could not persist"
            );
        }

        CurrencyEconomyGateway.MutationResult deposit;
        try {
            // The deposit goes to the recipient recorded in the journal, for the attachment's
            // amount.
            deposit = this.economyGateway.deposit(inProgress.recipientId(), attachment.amount());
        } catch (RuntimeException exception) {
            this.markRecoveryBestEffort(inProgress.journalId(),
                    AttachmentClaimJournal.State.DEPOSIT_IN_PROGRESS,
                    "currency deposit threw before a trustworthy result: " + exception.getClass().getSimpleName());
            return this.recoveryResult(inProgress, "currency deposit outcome is not trustworthy");
        }
        // A rejected deposit moved no money, so the journal is aborted from DEPOSIT_IN_PROGRESS
        // and the attachment stays AVAILABLE.
        if (deposit.status() == CurrencyEconomyGateway.MutationResult.Status.REJECTED) {
            this.abortBestEffort(inProgress, deposit.message());
            return AttachmentClaimResult.failure(
                    AttachmentClaimResult.Status.CURRENCY_DEPOSIT_REJECTED,
                    inProgress.journalId(),
                    inProgress.attachmentId(),
                    deposit.message()
            );
        }
        // An ambiguous deposit may or may not have moved money, so the journal and attachment are
        // blocked for recovery.
        if (deposit.status() == CurrencyEconomyGateway.MutationResult.Status.AMBIGUOUS) {
            this.markRecoveryBestEffort(inProgress.journalId(),
                    AttachmentClaimJournal.State.DEPOSIT_IN_PROGRESS,
                    deposit.message());
            return this.recoveryResult(inProgress, deposit.message());
        }

        AttachmentClaimJournal applied;
        try {
            applied = this.transition(
                    inProgress.journalId(),
                    AttachmentClaimJournal.State.DEPOSIT_IN_PROGRESS,
                    AttachmentClaimJournal.State.DEPOSIT_APPLIED,
                    null
            );
        } catch (MailPersistenceException exception) {
            // The money has moved but the stored state is still DEPOSIT_IN_PROGRESS, so recovery
            // is marked from that state.
            this.markRecoveryBestEffort(inProgress.journalId(),
                    AttachmentClaimJournal.State.DEPOSIT_IN_PROGRESS,
                    "currency deposit was confirmed but DEPOSIT_APPLIED could not persist");
            return this.recoveryResult(inProgress, "currency was deposited but the durable custody checkpoint failed");
        }

        AttachmentClaimJournal committed;
        try {
            committed = this.commitAttachment(applied, AttachmentClaimJournal.State.DEPOSIT_APPLIED);
        } catch (RuntimeException exception) {
            // The journal stays at DEPOSIT_APPLIED, which records the deposit, so the commit can
            // be finished later from it.
            return this.recoveryResult(applied, "currency was deposited; attachment commit must finish from the durable journal");
        }
        this.finishCompletedBestEffort(committed);
        return AttachmentClaimResult.claimed(committed.journalId(), committed.attachmentId());
    }

    /**
     * Works as a compare-and-set on the stored journal: requireJournal throws
     * IllegalStateException if the journal is gone or not in the expected state, so the mutation
     * fails instead of overwriting a newer state.
     */
    private AttachmentClaimJournal transition(
            UUID journalId,
            AttachmentClaimJournal.State expected,
            AttachmentClaimJournal.State next,
            String note
    ) {
        AtomicReference<AttachmentClaimJournal> result = new AtomicReference<>();
        Instant now = this.clock.instant();
        this.repository.mutate(current -> {
            AttachmentClaimJournal journal = requireJournal(current, journalId, expected);
            AttachmentClaimJournal transitioned = journal.transition(next, now, note);
            Map<UUID, AttachmentClaimJournal> journals = new LinkedHashMap<>(current.attachmentClaimJournals());
            journals.put(journalId, transitioned);
            result.set(transitioned);
            // Only the journal map changes; the attachment map is passed on as it is.
            return copyWithClaims(current, current.attachments(), journals);
        });
        AttachmentClaimJournal resolved = result.get();
        // result is set inside the mutation, so an empty reference means the function did not run
        // to completion.
        if (resolved == null) {
            throw new IllegalStateException("claim transition produced no result");
        }
        return resolved;
    }

    /**
     * Marks the attachment CLAIMED and the journal ATTACHMENT_COMMITTED in a single mutation, so
     * one of them is never stored without the other.
     */
    private AttachmentClaimJournal commitAttachment(
            AttachmentClaimJournal applied,
            AttachmentClaimJournal.State expected
    ) {
        AtomicReference<AttachmentClaimJournal> result = new AtomicReference<>();
        Instant now = this.clock.instant();
        this.repository.mutate(current -> {
            AttachmentClaimJournal journal = requireJournal(current, applied.journalId(), expected);
            MailAttachment attachment = current.attachments().get(journal.attachmentId());
            validateJournalAttachment(journal, attachment);
            // A claim is committed only from AVAILABLE; any other state throws and leaves both
            // maps unchanged.
            if (attachment.claimState() != AttachmentClaimState.AVAILABLE) {
                throw new IllegalStateException("attachment is no longer available for claim commit");
            }
            MailAttachment claimed = attachment.withClaimState(AttachmentClaimState.CLAIMED, now, null);
            Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
            attachments.put(claimed.attachmentId(), claimed);
            AttachmentClaimJournal committed = journal.transition(
                    AttachmentClaimJournal.State.ATTACHMENT_COMMITTED,
                    now,
                    null
            );
            Map<UUID, AttachmentClaimJournal> journals = new LinkedHashMap<>(current.attachmentClaimJournals());
            journals.put(committed.journalId(), committed);
            result.set(committed);
            return copyWithClaims(current, attachments, journals);
        });
        AttachmentClaimJournal resolved = result.get();
        if (resolved == null) {
            throw new IllegalStateException("attachment claim commit produced no result");
        }
        return resolved;
    }

    /**
     * Moves the journal and its attachment to recovery in one mutation; a blank or null reason
     * gets a default note, and any runtime failure is swallowed so the caller still returns its
     * recovery result.
     */
    private void markRecoveryBestEffort(
            UUID journalId,
            AttachmentClaimJournal.State expected,
            String reason
    ) {
        try {
            Instant now = this.clock.instant();
            this.repository.mutate(current -> {
                AttachmentClaimJournal journal = requireJournal(current, journalId, expected);
                MailAttachment attachment = current.attachments().get(journal.attachmentId());
                validateJournalAttachment(journal, attachment);
                String note = reason == null || reason.isBlank()
                        ? "attachment claim outcome requires manual recovery inspection"
                        : reason;
                AttachmentClaimJournal recovery = journal.recoveryRequired(now, note);
                MailAttachment blocked = attachment.withClaimState(AttachmentClaimState.RECOVERY_REQUIRED, now, note);
                Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
                attachments.put(blocked.attachmentId(), blocked);
                Map<UUID, AttachmentClaimJournal> journals = new LinkedHashMap<>(current.attachmentClaimJournals());
                journals.put(recovery.journalId(), recovery);
                return copyWithClaims(current, attachments, journals);
            });
        } catch (RuntimeException ignored) {
            // The original durable journal stays in place unchanged.
        }
    }

    /**
     * The expected state is the state of the journal as last returned, so the abort fails if the
     * stored journal has moved on.
     */
    private void abortBestEffort(AttachmentClaimJournal journal, String reason) {
        try {
            this.transition(journal.journalId(), journal.state(), AttachmentClaimJournal.State.ABORTED, reason);
        } catch (RuntimeException ignored) {
            // No attachment mutation has happened for this prepared attempt.
        }
    }

    /**
     * Callers only pass a journal returned by commitAttachment, so ATTACHMENT_COMMITTED is the
     * expected state.
     */
    private void finishCompletedBestEffort(AttachmentClaimJournal committed) {
        try {
            this.transition(
                    committed.journalId(),
                    AttachmentClaimJournal.State.ATTACHMENT_COMMITTED,
                    AttachmentClaimJournal.State.COMPLETED,
                    null
            );
        } catch (RuntimeException ignored) {
            // Attachment ownership is already committed in the durable snapshot.
        }
    }

    /**
     * Carries both the journal id and the attachment id, so the blocked journal can be found for
     * recovery.
     */
    private AttachmentClaimResult recoveryResult(AttachmentClaimJournal journal, String message) {
        return AttachmentClaimResult.failure(
                AttachmentClaimResult.Status.RECOVERY_REQUIRED,
                journal.journalId(),
                journal.attachmentId(),
                message
        );
    }

    /**
     * Returns the first open journal in the map's order, or null when every journal for the
     * attachment is ABORTED or COMPLETED.
     */
    private static AttachmentClaimJournal unresolvedJournal(MailSnapshot snapshot, UUID attachmentId) {
        return snapshot.attachmentClaimJournals().values().stream()
                .filter(journal -> journal.attachmentId().equals(attachmentId))
                .filter(journal -> journal.state() != AttachmentClaimJournal.State.ABORTED)
                .filter(journal -> journal.state() != AttachmentClaimJournal.State.COMPLETED)
                .findFirst()
                .orElse(null);
    }

    /**
     * Guards every later mutation: a journal that was removed, or whose state differs from the
     * expected one, stops the mutation with IllegalStateException.
     */
    private AttachmentClaimJournal requireJournal(
            MailSnapshot snapshot,
            UUID journalId,
            AttachmentClaimJournal.State expected
    ) {
        AttachmentClaimJournal journal = snapshot.attachmentClaimJournals().get(journalId);
        if (journal == null) {
            throw new IllegalStateException("attachment claim journal no longer exists");
        }
        if (journal.state() != expected) {
            throw new IllegalStateException(
                    "attachment claim journal state changed from expected " + expected + " to " + journal.state()
            );
        }
        return journal;
    }

    /**
     * The attachment id, mail id, recipient id and type must all still match what the journal
     * recorded when it was prepared.
     */
    private static void validateJournalAttachment(AttachmentClaimJournal journal, MailAttachment attachment) {
        if (attachment == null) {
            throw new IllegalStateException("claim journal attachment no longer exists");
        }
        if (!journal.attachmentId().equals(attachment.attachmentId())
                || !journal.mailId().equals(attachment.mailId())
                || !journal.recipientId().equals(attachment.recipientId())
                || journal.attachmentType() != attachment.type()) {
            throw new IllegalStateException("claim journal no longer matches attachment");
        }
    }

    /**
     * Keeps messages, recovery data and both send-journal maps from the current snapshot and
     * replaces only attachments and claim journals.
     */
    private static MailSnapshot copyWithClaims(
            MailSnapshot current,
            Map<UUID, MailAttachment> attachments,
            Map<UUID, AttachmentClaimJournal> journals
    ) {
        return new MailSnapshot(
                current.messages(),
                attachments,
                current.recovery(),
                current.itemSendJournals(),
                current.currencySendJournals(),
                journals
        );
    }

    /**
     * Draws candidates until one is absent from all five keyed maps; a null from the supplier
     * throws NullPointerException instead of looping.
     */
    private UUID nextUnusedUuid(MailSnapshot current) {
        Set<UUID> reserved = current.attachmentClaimJournals().keySet();
        UUID candidate;
        do {
            candidate = Objects.requireNonNull(this.uuidSupplier.get(), "uuidSupplier returned null");
        } while (reserved.contains(candidate)
                || current.messages().containsKey(candidate)
                || current.attachments().containsKey(candidate)
                || current.itemSendJournals().containsKey(candidate)
                || current.currencySendJournals().containsKey(candidate));
        return candidate;
    }

    /**
     * Carries the new PREPARED journal and the attachment it was checked against out of the
     * prepare mutation.
     */
    private record PreparedClaim(AttachmentClaimJournal journal, MailAttachment attachment) {
    }
}
