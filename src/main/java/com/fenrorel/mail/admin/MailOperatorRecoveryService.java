/*
 * Lets an operator settle item-send, currency-send and attachment-claim journals that sit in
 * RECOVERY_REQUIRED by stating whether the outside side effect took place. Each resolve method
 * checks its arguments, then in a single repository.mutate callback looks up the journal, checks
 * its state and returns a new MailSnapshot with the resolved journal swapped in. Rejections found
 * inside the callback return the current snapshot and are handed out through an AtomicReference.
 * For an applied effect, the matching startup recovery pass runs next, and a fresh snapshot is
 * read to check for COMPLETED. Every outcome, success or failure, is reported as a RecoveryResult
 * value.
 */
package com.fenrorel.mail.admin;

import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.claim.AttachmentClaimStartupRecovery;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.currency.CurrencySendStartupRecovery;
import com.fenrorel.mail.send.item.ItemSendJournal;
import com.fenrorel.mail.send.item.ItemSendStartupRecovery;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class MailOperatorRecoveryService {
    private final MailRepository repository;
    private final Clock clock;

    public MailOperatorRecoveryService(MailRepository repository) {
        this(repository, Clock.systemUTC());
    }

    /**
     * Package-private so code in the same package can supply its own clock; the public constructor
     * uses the UTC system clock.
     */
    MailOperatorRecoveryService(MailRepository repository, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * A null ID, null outcome or blank note returns INVALID_REQUEST before the repository is
     * touched.
     */
    public RecoveryResult resolveItemSend(UUID journalId, Outcome outcome, String auditNote) {
        if (journalId == null || outcome == null) { return RecoveryResult.failure(Status.INVALID_REQUEST, journalId, "journal ID and outcome are required"); }
        String note = normalizeAuditNote(auditNote);
        if (note == null) { return RecoveryResult.failure(Status.INVALID_REQUEST, journalId, "a non-blank operator audit note is required"); }
        // The mutate lambda cannot assign a local variable, so a rejection found inside it is
        // stored here and read after mutate returns.
        AtomicReference<RecoveryResult> rejection = new AtomicReference<>();
        // Taken once, outside the callback, so the resolved journal carries a single timestamp for
        // this decision.
        Instant now = clock.instant();
        try {
            repository.mutate(current -> {
                ItemSendJournal journal = current.itemSendJournals().get(journalId);
                // Returning current hands back the snapshot unchanged, so nothing new is written
                // for a missing journal.
                if (journal == null) { rejection.set(RecoveryResult.failure(Status.NOT_FOUND, journalId, "item-send journal does not exist")); return current; }
                if (journal.state() != ItemSendJournal.State.RECOVERY_REQUIRED) { rejection.set(RecoveryResult.failure(Status.NOT_RECOVERY_REQUIRED, journalId, "item-send journal is not in RECOVERY_REQUIRED")); return current; }
                // Applied maps to confirming the removal; not applied maps to confirming that no
                // removal happened.
                ItemSendJournal resolved = outcome == Outcome.SIDE_EFFECT_APPLIED
                        ? journal.operatorConfirmRemoval(now, note)
                        : journal.operatorConfirmNoRemoval(now, note);
                // A copy is needed because the snapshot's map is not edited in place; put on an
                // existing key keeps that entry's place in LinkedHashMap order.
                Map<UUID, ItemSendJournal> journals = new LinkedHashMap<>(current.itemSendJournals());
                journals.put(journalId, resolved);
                return new MailSnapshot(current.messages(), current.attachments(), current.recovery(), journals, current.currencySendJournals(), current.attachmentClaimJournals());
            });
        } catch (MailPersistenceException exception) {
            // The decision itself was not persisted, so the follow-up recovery pass is never
            // reached.
            return RecoveryResult.failure(Status.PERSISTENCE_FAILURE, journalId, "item-send recovery decision could not be persisted");
        }
        // Checked only after mutate succeeds, so a persistence failure is reported ahead of any
        // rejection.
        if (rejection.get() != null) { return rejection.get(); }
        // An aborted send needs no further work, so no recovery pass runs.
        if (outcome == Outcome.SIDE_EFFECT_NOT_APPLIED) { return RecoveryResult.resolved(journalId, "item-send journal safely aborted"); }
        // The confirmed journal is finished by the regular startup recovery pass.
        try {
            // The decision is already durable, so the recovery pass picks the journal up from the
            // repository.
            new ItemSendStartupRecovery(repository).recover();
        } catch (MailPersistenceException exception) {
            // Unlike the failure above, the operator decision is already stored when this path is
            // taken.
            return RecoveryResult.failure(Status.PERSISTENCE_FAILURE, journalId, "confirmed item removal is durable, but local mail completion failed");
        }
        // Read from a fresh snapshot because the recovery pass writes through the repository, not
        // through any object held here.
        ItemSendJournal post = repository.snapshot().itemSendJournals().get(journalId);
        if (post != null && post.state() == ItemSendJournal.State.COMPLETED) { return RecoveryResult.resolved(journalId, "confirmed item removal completed into durable mail"); }
        // Any state other than COMPLETED, or a journal no longer present, ends here as CONFLICT.
        return RecoveryResult.failure(Status.CONFLICT, journalId, "item-send journal could not complete safely; inspect its current recovery state");
    }

    /**
     * Same flow as resolveItemSend, with withdrawal confirmations and the currency-send journal
     * map.
     */
    public RecoveryResult resolveCurrencySend(UUID journalId, Outcome outcome, String auditNote) {
        if (journalId == null || outcome == null) { return RecoveryResult.failure(Status.INVALID_REQUEST, journalId, "journal ID and outcome are required"); }
        String note = normalizeAuditNote(auditNote);
        if (note == null) { return RecoveryResult.failure(Status.INVALID_REQUEST, journalId, "a non-blank operator audit note is required"); }
        AtomicReference<RecoveryResult> rejection = new AtomicReference<>();
        Instant now = clock.instant();
        try {
            repository.mutate(current -> {
                CurrencySendJournal journal = current.currencySendJournals().get(journalId);
                if (journal == null) { rejection.set(RecoveryResult.failure(Status.NOT_FOUND, journalId, "currency-send journal does not exist")); return current; }
                if (journal.state() != CurrencySendJournal.State.RECOVERY_REQUIRED) { rejection.set(RecoveryResult.failure(Status.NOT_RECOVERY_REQUIRED, journalId, "currency-send journal is not in RECOVERY_REQUIRED")); return current; }
                CurrencySendJournal resolved = outcome == Outcome.SIDE_EFFECT_APPLIED
                        ? journal.operatorConfirmWithdrawal(now, note)
                        : journal.operatorConfirmNoWithdrawal(now, note);
                Map<UUID, CurrencySendJournal> journals = new LinkedHashMap<>(current.currencySendJournals());
                journals.put(journalId, resolved);
                return new MailSnapshot(current.messages(), current.attachments(), current.recovery(), current.itemSendJournals(), journals, current.attachmentClaimJournals());
            });
        } catch (MailPersistenceException exception) {
            return RecoveryResult.failure(Status.PERSISTENCE_FAILURE, journalId, "currency-send recovery decision could not be persisted");
        }
        if (rejection.get() != null) { return rejection.get(); }
        if (outcome == Outcome.SIDE_EFFECT_NOT_APPLIED) { return RecoveryResult.resolved(journalId, "currency-send journal safely aborted"); }
        // The confirmed journal is finished by the regular startup recovery pass.
        try {
            // Runs only for SIDE_EFFECT_APPLIED, once the withdrawal decision has been persisted.
            new CurrencySendStartupRecovery(repository).recover();
        } catch (MailPersistenceException exception) {
            return RecoveryResult.failure(Status.PERSISTENCE_FAILURE, journalId, "confirmed withdrawal is durable, but local mail completion failed");
        }
        CurrencySendJournal post = repository.snapshot().currencySendJournals().get(journalId);
        // A null post covers a journal that is no longer in the snapshot; that falls through to
        // CONFLICT.
        if (post != null && post.state() == CurrencySendJournal.State.COMPLETED) { return RecoveryResult.resolved(journalId, "confirmed withdrawal completed into durable mail"); }
        return RecoveryResult.failure(Status.CONFLICT, journalId, "currency-send journal could not complete safely; inspect its current recovery state");
    }

    /**
     * Like the send resolvers, except it also checks the attachment the journal points to and may
     * restore that attachment's claim state.
     */
    public RecoveryResult resolveClaim(UUID journalId, Outcome outcome, String auditNote) {
        if (journalId == null || outcome == null) { return RecoveryResult.failure(Status.INVALID_REQUEST, journalId, "journal ID and outcome are required"); }
        String note = normalizeAuditNote(auditNote);
        if (note == null) { return RecoveryResult.failure(Status.INVALID_REQUEST, journalId, "a non-blank operator audit note is required"); }
        AtomicReference<RecoveryResult> rejection = new AtomicReference<>();
        Instant now = clock.instant();
        try {
            repository.mutate(current -> {
                AttachmentClaimJournal journal = current.attachmentClaimJournals().get(journalId);
                if (journal == null) { rejection.set(RecoveryResult.failure(Status.NOT_FOUND, journalId, "claim journal does not exist")); return current; }
                if (journal.state() != AttachmentClaimJournal.State.RECOVERY_REQUIRED) { rejection.set(RecoveryResult.failure(Status.NOT_RECOVERY_REQUIRED, journalId, "claim journal is not in RECOVERY_REQUIRED")); return current; }
                // The journal must still match a stored attachment on mail ID, recipient ID and
                // type; any mismatch is a CONFLICT and leaves the snapshot unchanged.
                MailAttachment existing = current.attachments().get(journal.attachmentId());
                if (existing == null || !existing.mailId().equals(journal.mailId())
                        || !existing.recipientId().equals(journal.recipientId())
                        || existing.type() != journal.attachmentType()) {
                    rejection.set(RecoveryResult.failure(Status.CONFLICT, journalId, "claim journal no longer matches its attachment")); return current;
                }
                // An attachment already CLAIMED is rejected for either outcome, so the operator
                // must look at it before either confirming or rolling back.
                if (existing.claimState() == AttachmentClaimState.CLAIMED) {
                    rejection.set(RecoveryResult.failure(Status.CONFLICT, journalId, "attachment is already claimed; inspect before resolving"));
                    return current;
                }
                // Copied before the branch but changed only on the not-applied path; on the
                // applied path it holds the same entries as before.
                Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
                AttachmentClaimJournal resolved;
                if (outcome == Outcome.SIDE_EFFECT_APPLIED) {
                    // The confirmation chosen follows the attachment type: an item is confirmed as
                    // an insertion, currency as a deposit.
                    resolved = switch (journal.attachmentType()) {
                        case ITEM -> journal.operatorConfirmInsertion(now, note);
                        case CURRENCY -> journal.operatorConfirmDeposit(now, note);
                    };
                } else {
                    resolved = journal.operatorConfirmNoSideEffect(now, note);
                    // Rolling back frees the attachment to AVAILABLE in the same write as the
                    // journal, so the two cannot be stored out of step by this call.
                    MailAttachment available = existing.withClaimState(AttachmentClaimState.AVAILABLE, now, null);
                    attachments.put(available.attachmentId(), available);
                }
                Map<UUID, AttachmentClaimJournal> journals = new LinkedHashMap<>(current.attachmentClaimJournals());
                journals.put(journalId, resolved);
                return new MailSnapshot(current.messages(), attachments, current.recovery(), current.itemSendJournals(), current.currencySendJournals(), journals);
            });
        } catch (MailPersistenceException exception) {
            return RecoveryResult.failure(Status.PERSISTENCE_FAILURE, journalId, "claim recovery decision could not be persisted");
        }
        if (rejection.get() != null) { return rejection.get(); }
        if (outcome == Outcome.SIDE_EFFECT_NOT_APPLIED) { return RecoveryResult.resolved(journalId, "claim safely aborted and attachment restored to AVAILABLE"); }
        // The confirmed journal is finished by the regular startup recovery pass.
        try {
            // Only the applied path reaches this point; the recovery pass is expected to move the
            // attachment to CLAIMED.
            new AttachmentClaimStartupRecovery(repository).recover();
        } catch (MailPersistenceException exception) {
            return RecoveryResult.failure(Status.PERSISTENCE_FAILURE, journalId, "confirmed claim effect is durable, but local attachment completion failed");
        }
        MailSnapshot postSnapshot = repository.snapshot();
        AttachmentClaimJournal post = postSnapshot.attachmentClaimJournals().get(journalId);
        // The attachment is looked up through the post-recovery journal, and only when that
        // journal is present.
        MailAttachment attachment = post == null ? null : postSnapshot.attachments().get(post.attachmentId());
        // Success needs both a COMPLETED journal and a CLAIMED attachment; a completed journal
        // whose attachment is missing or not CLAIMED still gives CONFLICT.
        if (post != null && post.state() == AttachmentClaimJournal.State.COMPLETED
                && attachment != null && attachment.claimState() == AttachmentClaimState.CLAIMED) {
            return RecoveryResult.resolved(journalId, "confirmed claim effect completed into durable claimed state");
        }
        return RecoveryResult.failure(Status.CONFLICT, journalId, "claim journal could not complete safely; inspect its current recovery state");
    }

    /**
     * Trims the note and treats null, empty or whitespace-only text as missing; for example "
     * checked ledger " becomes "checked ledger" and "   " becomes null.
     */
    private static String normalizeAuditNote(String value) {
        if (value == null) { return null; }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * The operator's finding about the outside system: whether the item, currency or claim effect
     * actually happened.
     */
    public enum Outcome { SIDE_EFFECT_APPLIED, SIDE_EFFECT_NOT_APPLIED }
    /**
     * RESOLVED is the only success value; failure refuses it, so all other values mark a failed
     * call.
     */
    public enum Status { RESOLVED, INVALID_REQUEST, NOT_FOUND, NOT_RECOVERY_REQUIRED, CONFLICT, PERSISTENCE_FAILURE }

    /**
     * journalId may be null, as in the INVALID_REQUEST result for a missing ID; status and message
     * must not be null.
     */
    public record RecoveryResult(Status status, UUID journalId, String message) {
        public RecoveryResult {
            status = Objects.requireNonNull(status, "status");
            message = Objects.requireNonNull(message, "message");
        }
        public boolean resolved() { return status == Status.RESOLVED; }
        static RecoveryResult resolved(UUID journalId, String message) { return new RecoveryResult(Status.RESOLVED, journalId, message); }
        static RecoveryResult failure(Status status, UUID journalId, String message) {
            // Keeps failures and successes apart, so resolved() is true only for results built
            // through the resolved factory or given RESOLVED directly.
            if (status == Status.RESOLVED) { throw new IllegalArgumentException("failure status cannot be RESOLVED"); }
            return new RecoveryResult(status, journalId, message);
        }
    }
}
