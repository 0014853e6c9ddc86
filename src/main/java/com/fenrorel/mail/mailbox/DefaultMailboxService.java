package com.fenrorel.mail.mailbox;

import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.mailbox.MailboxMutationResult.Status;
import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

/**
 * Mailbox over the mail repository. A recipient sees only their own ACTIVE mail; TOMBSTONED
 * (deleted) and EXPIRED mail are terminal and hidden. ACTIVE mail past its expiry time stays
 * visible, flagged pastExpiry, until maintenance expires it.
 */
public final class DefaultMailboxService implements MailboxService {
    // Newest first; equal creation times fall back to the mail id's string form, so the order is
    // the same on every call and slot-to-mail maps stay valid between clicks.
    private static final Comparator<MailMessage> NEWEST_FIRST = Comparator
            .comparing(MailMessage::createdAt).reversed()
            .thenComparing(message -> message.mailId().toString());

    private final MailRepository repository;
    private final Clock clock;

    public DefaultMailboxService(MailRepository repository) {
        this(repository, Clock.systemUTC());
    }

    DefaultMailboxService(MailRepository repository, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public MailboxPage inbox(UUID recipientId, int page, int pageSize) {
        if (pageSize < 1) {
            throw new IllegalArgumentException("pageSize must be positive");
        }
        // One snapshot and one instant per call, so the counts and the entries agree.
        MailSnapshot snapshot = repository.snapshot();
        Instant now = clock.instant();
        List<MailMessage> visible = snapshot.messages().values().stream()
                .filter(message -> visible(message, recipientId))
                .sorted(NEWEST_FIRST)
                .toList();
        int total = visible.size();
        int unread = (int) visible.stream().filter(message -> !message.read()).count();
        // An empty mailbox is still page 1 of 1. The page is clamped before the offset is computed,
        // so a huge requested page cannot overflow and shows the last page rather than an empty one.
        int totalPages = Math.max(1, (total + pageSize - 1) / pageSize);
        int current = Math.max(1, Math.min(page, totalPages));
        int start = (current - 1) * pageSize;
        int end = Math.min(total, start + pageSize);
        List<MailboxSummary> entries = visible.subList(start, end).stream()
                .map(message -> summary(snapshot, message, now))
                .toList();
        return new MailboxPage(entries, current, totalPages, total, unread);
    }

    @Override
    public Optional<MailboxDetail> detail(UUID recipientId, UUID mailId) {
        MailSnapshot snapshot = repository.snapshot();
        Instant now = clock.instant();
        MailMessage message = snapshot.messages().get(mailId);
        if (message == null || !visible(message, recipientId)) {
            return Optional.empty();
        }
        return Optional.of(new MailboxDetail(message, attachments(snapshot, message), message.isExpiredAt(now)));
    }

    @Override
    public MailboxMutationResult markRead(UUID recipientId, UUID mailId) {
        return mutate(recipientId, mailId, (current, message) -> {
            MailMessage changed = message.markRead(transitionTime(message));
            // markRead hands back the same instance when the mail is already read; returning the
            // untouched snapshot then tells the repository to skip the write. Every detail open
            // calls markRead, so this keeps re-opens from rewriting the file.
            if (changed == message) {
                return new Outcome(current,
                        new MailboxMutationResult(Status.UNCHANGED, "Mail is already read."));
            }
            return new Outcome(withMessage(current, changed),
                    new MailboxMutationResult(Status.UPDATED, "Mail marked read."));
        });
    }

    @Override
    public MailboxMutationResult markUnread(UUID recipientId, UUID mailId) {
        return mutate(recipientId, mailId, (current, message) -> {
            MailMessage changed = message.markUnread(transitionTime(message));
            if (changed == message) {
                return new Outcome(current,
                        new MailboxMutationResult(Status.UNCHANGED, "Mail is already unread."));
            }
            return new Outcome(withMessage(current, changed),
                    new MailboxMutationResult(Status.UPDATED, "Mail marked unread."));
        });
    }

    /**
     * Deleting tombstones the record instead of removing it: attachments and claim journals must
     * keep their parent mail for the snapshot to stay valid, and send journals and the sender
     * cooldown still look the mail up.
     */
    @Override
    public MailboxMutationResult delete(UUID recipientId, UUID mailId) {
        return mutate(recipientId, mailId, (current, message) -> {
            List<MailAttachment> attachments = attachments(current, message);
            List<AttachmentClaimJournal> journals = current.attachmentClaimJournals().values().stream()
                    .filter(journal -> message.attachmentIds().contains(journal.attachmentId()))
                    .toList();
            // Recovery is checked first: it needs staff, which an ordinary "claim first" answer
            // would hide. A RECOVERY_REQUIRED journal blocks even when its attachment is CLAIMED,
            // because staff have not yet confirmed what the interrupted claim delivered.
            if (attachments.stream().anyMatch(a -> a.claimState() == AttachmentClaimState.RECOVERY_REQUIRED)
                    || journals.stream().anyMatch(j -> j.state() == AttachmentClaimJournal.State.RECOVERY_REQUIRED)) {
                return new Outcome(current, new MailboxMutationResult(Status.RECOVERY_BLOCKED,
                        "This mail has attachments in recovery and cannot be deleted until staff resolve them."));
            }
            if (attachments.stream().anyMatch(a -> a.claimState() == AttachmentClaimState.AVAILABLE)) {
                return new Outcome(current, new MailboxMutationResult(Status.UNCLAIMED_ATTACHMENTS,
                        "Claim every attachment before deleting this mail."));
            }
            // Unfinished means neither COMPLETED nor ABORTED, the same test the claim service uses.
            if (journals.stream().anyMatch(j -> j.state() != AttachmentClaimJournal.State.COMPLETED
                    && j.state() != AttachmentClaimJournal.State.ABORTED)) {
                return new Outcome(current, new MailboxMutationResult(Status.CLAIM_IN_PROGRESS,
                        "An attachment claim is still in progress. Try again shortly."));
            }
            return new Outcome(withMessage(current, message.tombstone(transitionTime(message))),
                    new MailboxMutationResult(Status.DELETED, "Mail deleted."));
        });
    }

    /**
     * Runs one owner-scoped change inside the repository mutation, so the decision and the write
     * see the same snapshot. Rejections and no-ops return the snapshot they were given, so nothing
     * is written for them.
     */
    private MailboxMutationResult mutate(
            UUID recipientId,
            UUID mailId,
            BiFunction<MailSnapshot, MailMessage, Outcome> change
    ) {
        // Filled inside the callback because the result is decided against the repository's
        // snapshot.
        AtomicReference<MailboxMutationResult> result = new AtomicReference<>();
        try {
            repository.mutate(current -> {
                MailMessage message = current.messages().get(mailId);
                if (message == null || !visible(message, recipientId)) {
                    result.set(new MailboxMutationResult(Status.NOT_FOUND, "Mail not found."));
                    return current;
                }
                Outcome outcome = change.apply(current, message);
                result.set(outcome.result());
                return outcome.snapshot();
            });
        } catch (MailPersistenceException exception) {
            return new MailboxMutationResult(Status.PERSISTENCE_FAILURE,
                    "The mail change could not be saved safely.");
        }
        MailboxMutationResult resolved = result.get();
        // Every path of the callback sets a result, so null here means the callback never ran.
        if (resolved == null) {
            throw new IllegalStateException("mailbox mutation completed without a result");
        }
        return resolved;
    }

    private record Outcome(MailSnapshot snapshot, MailboxMutationResult result) {
    }

    /**
     * Another player's mail and terminal mail are both treated as missing, so the answer never
     * reveals that a given mail id exists.
     */
    private static boolean visible(MailMessage message, UUID recipientId) {
        return message.recipientId().equals(recipientId) && message.status() == MailStatus.ACTIVE;
    }

    private static MailboxSummary summary(MailSnapshot snapshot, MailMessage message, Instant now) {
        List<MailAttachment> attachments = attachments(snapshot, message);
        return new MailboxSummary(
                message.mailId(),
                message.sender(),
                message.subject(),
                message.createdAt(),
                message.expiresAt(),
                message.read(),
                message.isExpiredAt(now),
                attachments.size(),
                countInState(attachments, AttachmentClaimState.AVAILABLE),
                countInState(attachments, AttachmentClaimState.RECOVERY_REQUIRED)
        );
    }

    /**
     * A valid snapshot resolves every listed id; a missing record is skipped rather than failing
     * the whole view.
     */
    private static List<MailAttachment> attachments(MailSnapshot snapshot, MailMessage message) {
        Map<UUID, MailAttachment> all = snapshot.attachments();
        return message.attachmentIds().stream()
                .map(all::get)
                .filter(Objects::nonNull)
                .toList();
    }

    private static int countInState(List<MailAttachment> attachments, AttachmentClaimState state) {
        return (int) attachments.stream().filter(attachment -> attachment.claimState() == state).count();
    }

    /**
     * A clock that stepped back would make the message transition throw, so the change is stamped
     * no earlier than the message's last update.
     */
    private Instant transitionTime(MailMessage message) {
        Instant now = clock.instant();
        return now.isBefore(message.updatedAt()) ? message.updatedAt() : now;
    }

    /**
     * Uses the six-argument constructor; the shorter ones reset the journal maps to empty.
     */
    private static MailSnapshot withMessage(MailSnapshot current, MailMessage message) {
        Map<UUID, MailMessage> messages = new LinkedHashMap<>(current.messages());
        messages.put(message.mailId(), message);
        return new MailSnapshot(
                messages,
                current.attachments(),
                current.recovery(),
                current.itemSendJournals(),
                current.currencySendJournals(),
                current.attachmentClaimJournals()
        );
    }
}
