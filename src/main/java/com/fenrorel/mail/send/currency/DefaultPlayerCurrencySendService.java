/*
 * Moves currency from a player into a currency attachment on a mail, recording each step in a
 * durable journal. send first validates the request and reads the sender's balance. It then writes
 * a PREPARED journal, advances it to WITHDRAW_IN_PROGRESS, and only then asks the economy to
 * withdraw. After a confirmed withdrawal it records WITHDRAW_APPLIED, and commitMail writes the
 * message, its attachment and MAIL_COMMITTED in one mutation before a last COMPLETED mark. Every
 * repository step copies the snapshot maps, returns a new MailSnapshot and passes its result out
 * through an AtomicReference. A step whose outcome cannot be recorded falls back to a best-effort
 * RECOVERY_REQUIRED mark.
 */
package com.fenrorel.mail.send.currency;

import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.SenderType;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.economy.CurrencyEconomyGateway;
import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.send.item.ItemSendJournal;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public final class DefaultPlayerCurrencySendService implements PlayerCurrencySendService {
    private final MailRepository repository;
    private final MailSettings settings;
    private final CurrencyEconomyGateway economyGateway;
    private final Clock clock;
    /**
     * Source of the journal, mail and attachment ids; nextUnusedUuid draws from it until an id is
     * free.
     */
    private final Supplier<UUID> uuidSupplier;

    public DefaultPlayerCurrencySendService(
            MailRepository repository,
            MailSettings settings,
            CurrencyEconomyGateway economyGateway
    ) {
        // Production wiring uses the UTC system clock and random UUIDs.
        this(repository, settings, economyGateway, Clock.systemUTC(), UUID::randomUUID);
    }

    /**
     * Package-private so that a fixed Clock and a predictable id source can be supplied. All five
     * dependencies are required non-null.
     */
    DefaultPlayerCurrencySendService(
            MailRepository repository,
            MailSettings settings,
            CurrencyEconomyGateway economyGateway,
            Clock clock,
            Supplier<UUID> uuidSupplier
    ) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.economyGateway = Objects.requireNonNull(economyGateway, "economyGateway");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.uuidSupplier = Objects.requireNonNull(uuidSupplier, "uuidSupplier");
    }

    @Override
    public PlayerCurrencySendResult send(PlayerCurrencySendRequest request) {
        // A null request is reported as INVALID_REQUEST rather than thrown, so every later step
        // can read the request's fields without null checks.
        if (request == null) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.INVALID_REQUEST,
                    "request cannot be null"
            );
        }

        // validate returns null when every check passes, otherwise the first failure it meets.
        final PlayerCurrencySendResult validation = validate(request);
        if (validation != null) {
            return validation;
        }

        // Self-send is compared by UUID and is only refused when the setting disallows it.
        if (!settings.allowSelfSend() && request.senderId().equals(request.recipientId())) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.SELF_SEND_REJECTED,
                    "sending mail to yourself is disabled"
            );
        }

        // This balance read is an early check only and writes nothing. The withdrawal itself can
        // still be refused later, which the REJECTED branch handles. For example, a balance of
        // 50.0 against an amount of 75.0 returns INSUFFICIENT_FUNDS before any journal exists.
        final CurrencyEconomyGateway.BalanceResult balance = economyGateway.balance(request.senderId());
        if (!balance.available()) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.ECONOMY_UNAVAILABLE,
                    balance.message()
            );
        }
        if (balance.balance() < request.amount()) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.INSUFFICIENT_FUNDS,
                    "sender does not have enough currency"
            );
        }

        // One instant serves the cooldown check, the capacity expiry check, the journal's
        // createdAt and its expiresAt.
        final Instant now = clock.instant();
        // The mutate lambda can only return a snapshot, so prepare reports a rejection or the new
        // journal through these holders. When prepare runs to its end it sets exactly one of them.
        final AtomicReference<PlayerCurrencySendResult> prepareRejection = new AtomicReference<>();
        final AtomicReference<CurrencySendJournal> preparedRef = new AtomicReference<>();
        try {
            repository.mutate(current -> prepare(current, request, now, prepareRejection, preparedRef));
        } catch (MailPersistenceException exception) {
            // Nothing has been withdrawn at this point, so a plain persistence failure without ids
            // is enough.
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.PERSISTENCE_FAILURE,
                    "currency send intent could not be persisted before withdrawal"
            );
        }
        // A cooldown or capacity rejection: prepare handed back the unchanged snapshot, so no
        // journal was added.
        if (prepareRejection.get() != null) {
            return prepareRejection.get();
        }

        final CurrencySendJournal prepared = preparedRef.get();
        // Neither holder being set means mutate returned without running prepare to completion,
        // which the method treats as a broken contract.
        if (prepared == null) {
            throw new IllegalStateException("currency send prepare mutation produced no result");
        }

        final CurrencySendJournal inProgress;
        // This checkpoint is written before the economy is touched. A journal left in
        // WITHDRAW_IN_PROGRESS then shows that a withdrawal may have started.
        try {
            inProgress = transition(
                    prepared.journalId(),
                    CurrencySendJournal.State.PREPARED,
                    CurrencySendJournal.State.WITHDRAW_IN_PROGRESS,
                    null
            );
        } catch (MailPersistenceException exception) {
            // The PREPARED journal already exists, so its ids are returned even though no currency
            // moved.
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.PERSISTENCE_FAILURE,
                    prepared.journalId(),
                    prepared.mailId(),
                    "withdrawal was not started because the custody checkpoint could not persist"
            );
        }

        final CurrencyEconomyGateway.MutationResult withdrawal;
        try {
            // Sender and amount are read from the stored journal rather than the request, so the
            // withdrawal matches exactly what was recorded.
            withdrawal = economyGateway.withdraw(inProgress.senderId(), inProgress.amount());
        } catch (RuntimeException exception) {
            // A thrown exception leaves it unknown whether the currency left the account. The
            // journal is therefore flagged for recovery instead of aborted.
            markRecoveryBestEffort(
                    inProgress.journalId(),
                    CurrencySendJournal.State.WITHDRAW_IN_PROGRESS,
                    "economy withdrawal threw before a trustworthy outcome was returned: "
                            + exception.getClass().getSimpleName()
            );
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.RECOVERY_REQUIRED,
                    inProgress.journalId(),
                    inProgress.mailId(),
                    "withdrawal outcome is not trustworthy; recovery inspection is required"
            );
        }

        // REJECTED means nothing was withdrawn, so ABORTED is safe. Aborted journals stop counting
        // toward both cooldown and recipient capacity.
        if (withdrawal.status() == CurrencyEconomyGateway.MutationResult.Status.REJECTED) {
            try {
                transition(
                        inProgress.journalId(),
                        CurrencySendJournal.State.WITHDRAW_IN_PROGRESS,
                        CurrencySendJournal.State.ABORTED,
                        withdrawal.message()
                );
            } catch (MailPersistenceException exception) {
                // If ABORTED cannot be recorded, the journal would stay WITHDRAW_IN_PROGRESS and
                // look like a possible withdrawal, so it is flagged instead.
                markRecoveryBestEffort(
                        inProgress.journalId(),
                        CurrencySendJournal.State.WITHDRAW_IN_PROGRESS,
                        "withdrawal was rejected, but the safe abort state could not persist"
                );
                return PlayerCurrencySendResult.failure(
                        PlayerCurrencySendResult.Status.RECOVERY_REQUIRED,
                        inProgress.journalId(),
                        inProgress.mailId(),
                        "withdrawal was rejected, but custody state requires recovery inspection"
                );
            }
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.WITHDRAW_REJECTED,
                    inProgress.journalId(),
                    inProgress.mailId(),
                    withdrawal.message()
            );
        }

        // AMBIGUOUS means the economy could not say whether the funds left, so the send stops with
        // a recovery flag.
        if (withdrawal.status() == CurrencyEconomyGateway.MutationResult.Status.AMBIGUOUS) {
            markRecoveryBestEffort(
                    inProgress.journalId(),
                    CurrencySendJournal.State.WITHDRAW_IN_PROGRESS,
                    withdrawal.message()
            );
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.RECOVERY_REQUIRED,
                    inProgress.journalId(),
                    inProgress.mailId(),
                    withdrawal.message()
            );
        }

        // Any status other than REJECTED or AMBIGUOUS is taken as a confirmed withdrawal.
        final CurrencySendJournal applied;
        try {
            applied = transition(
                    inProgress.journalId(),
                    CurrencySendJournal.State.WITHDRAW_IN_PROGRESS,
                    CurrencySendJournal.State.WITHDRAW_APPLIED,
                    null
            );
        } catch (RuntimeException exception) {
            // The currency is gone, but the journal still reads WITHDRAW_IN_PROGRESS. The mark
            // keeps the same expected state.
            markRecoveryBestEffort(
                    inProgress.journalId(),
                    CurrencySendJournal.State.WITHDRAW_IN_PROGRESS,
                    "withdrawal was confirmed but WITHDRAW_APPLIED could not be persisted"
            );
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.RECOVERY_REQUIRED,
                    inProgress.journalId(),
                    inProgress.mailId(),
                    "currency was withdrawn but the durable custody checkpoint failed"
            );
        }

        final CurrencySendJournal committed;
        try {
            // commitMail requires WITHDRAW_APPLIED. The journal holds every field needed to
            // rebuild the mail if the commit fails.
            committed = commitMail(applied);
        } catch (RuntimeException exception) {
            // Marked from WITHDRAW_APPLIED. If the commit mutation had already reached
            // MAIL_COMMITTED, requireJournal's state check throws and the best-effort mark is
            // skipped.
            markRecoveryBestEffort(
                    applied.journalId(),
                    CurrencySendJournal.State.WITHDRAW_APPLIED,
                    "withdrawal was confirmed but local mail commit failed: "
                            + exception.getClass().getSimpleName()
            );
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.RECOVERY_REQUIRED,
                    applied.journalId(),
                    applied.mailId(),
                    "currency was withdrawn; local mail commit must be completed from the durable journal"
            );
        }

        try {
            transition(
                    committed.journalId(),
                    CurrencySendJournal.State.MAIL_COMMITTED,
                    CurrencySendJournal.State.COMPLETED,
                    null
            );
        } catch (RuntimeException ignored) {
            // The mail is already committed; a failed completion marker does not undo the send.
        }

        // Returned as SENT even when the COMPLETED mark failed; in that case the journal stays at
        // MAIL_COMMITTED.
        return PlayerCurrencySendResult.sent(committed.journalId(), committed.mailId());
    }

    /**
     * Runs inside repository.mutate, so the cooldown and capacity checks read the same snapshot
     * the new journal is added to. On rejection it returns current itself.
     */
    private MailSnapshot prepare(
            MailSnapshot current,
            PlayerCurrencySendRequest request,
            Instant now,
            AtomicReference<PlayerCurrencySendResult> rejection,
            AtomicReference<CurrencySendJournal> prepared
    ) {
        final long retryAfter = retryAfterSeconds(current, request.senderId(), now);
        if (retryAfter > 0L) {
            rejection.set(PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.COOLDOWN_ACTIVE,
                    retryAfter,
                    "player mail send cooldown is active"
            ));
            return current;
        }

        // Capacity counts three things for the recipient. First, active, unexpired, player-sent
        // messages. Second and third, non-aborted item and currency journals whose mail does not
        // exist yet, so in-flight sends hold a slot. For example, with capacity 10, seven such
        // messages plus two pending item sends plus one pending currency send make 10, which is
        // rejected.
        final long existingPlayerMail = current.messages().values().stream()
                .filter(message -> message.recipientId().equals(request.recipientId()))
                .filter(message -> countsAgainstPlayerCapacity(message, now))
                .count();
        final long pendingItemMail = current.itemSendJournals().values().stream()
                .filter(itemJournal -> itemJournal.recipientId().equals(request.recipientId()))
                .filter(itemJournal -> itemJournal.state() != ItemSendJournal.State.ABORTED)
                .filter(itemJournal -> !current.messages().containsKey(itemJournal.mailId()))
                .count();
        final long pendingCurrencyMail = current.currencySendJournals().values().stream()
                .filter(currencyJournal -> currencyJournal.recipientId().equals(request.recipientId()))
                .filter(currencyJournal -> currencyJournal.state() != CurrencySendJournal.State.ABORTED)
                .filter(currencyJournal -> !current.messages().containsKey(currencyJournal.mailId()))
                .count();
        if (existingPlayerMail + pendingItemMail + pendingCurrencyMail >= settings.playerMailboxCapacity()) {
            rejection.set(PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.CAPACITY_REJECTED,
                    "recipient player mailbox capacity is full"
            ));
            return current;
        }

        // Shared across the three calls so the journal, mail and attachment ids differ from each
        // other as well as from every existing key.
        final Set<UUID> reserved = new HashSet<>();
        final UUID journalId = nextUnusedUuid(current, reserved);
        final UUID mailId = nextUnusedUuid(current, reserved);
        final UUID attachmentId = nextUnusedUuid(current, reserved);
        // expiresAt stays null when expiry is disabled.
        final Instant expiresAt = settings.expiryEnabled()
                ? now.plus(settings.expiryDays(), ChronoUnit.DAYS)
                : null;

        final CurrencySendJournal journal = CurrencySendJournal.prepared(
                journalId,
                request.senderId(),
                request.senderDisplayName(),
                request.recipientId(),
                request.subject(),
                request.body(),
                request.currencyId(),
                request.amount(),
                mailId,
                attachmentId,
                expiresAt,
                now
        );
        // The map is copied rather than changed in place, so current is left unchanged.
        // LinkedHashMap keeps the existing order with the new journal last.
        final Map<UUID, CurrencySendJournal> journals = new LinkedHashMap<>(current.currencySendJournals());
        journals.put(journalId, journal);
        prepared.set(journal);

        return new MailSnapshot(
                current.messages(),
                current.attachments(),
                current.recovery(),
                current.itemSendJournals(),
                journals,
                current.attachmentClaimJournals()
        );
    }

    /**
     * Acts as a compare-and-set on one journal. requireJournal throws IllegalStateException when
     * the journal is missing or not in the expected state, so a competing change makes the step
     * fail instead of being overwritten.
     */
    private CurrencySendJournal transition(
            UUID journalId,
            CurrencySendJournal.State expected,
            CurrencySendJournal.State next,
            String note
    ) {
        final AtomicReference<CurrencySendJournal> transitioned = new AtomicReference<>();
        final Instant now = clock.instant();
        repository.mutate(current -> {
            final CurrencySendJournal journal = requireJournal(current, journalId, expected);
            // note is stored with the transition; normal forward steps pass null.
            final CurrencySendJournal nextJournal = journal.transition(next, now, note);
            final Map<UUID, CurrencySendJournal> journals = new LinkedHashMap<>(current.currencySendJournals());
            journals.put(journalId, nextJournal);
            transitioned.set(nextJournal);
            return new MailSnapshot(
                    current.messages(),
                    current.attachments(),
                    current.recovery(),
                    current.itemSendJournals(),
                    journals,
                    current.attachmentClaimJournals()
            );
        });
        final CurrencySendJournal result = transitioned.get();
        // Guards against mutate returning without ever running the lambda.
        if (result == null) {
            throw new IllegalStateException("currency send transition produced no result");
        }
        return result;
    }

    /**
     * Writes the attachment, the message and the MAIL_COMMITTED journal in a single mutation, so
     * the repository receives them as one snapshot.
     */
    private CurrencySendJournal commitMail(CurrencySendJournal applied) {
        final AtomicReference<CurrencySendJournal> committedRef = new AtomicReference<>();
        final Instant now = clock.instant();
        repository.mutate(current -> {
            final CurrencySendJournal journal = requireJournal(
                    current,
                    applied.journalId(),
                    CurrencySendJournal.State.WITHDRAW_APPLIED
            );
            // The ids were checked as unused in prepare, but the snapshot may have changed since
            // then. Throwing here leaves the journal at WITHDRAW_APPLIED.
            if (current.messages().containsKey(journal.mailId())) {
                throw new IllegalStateException("future currency-send mail UUID is already in use");
            }
            if (current.attachments().containsKey(journal.attachmentId())) {
                throw new IllegalStateException("future currency-send attachment UUID is already in use");
            }

            // The attachment and the message use the journal's createdAt, the prepare time. Only
            // the journal transition is stamped with the commit-time now.
            final CurrencyAttachment attachment = CurrencyAttachment.available(
                    journal.attachmentId(),
                    journal.mailId(),
                    journal.recipientId(),
                    journal.currencyId(),
                    journal.amount(),
                    journal.createdAt()
            );
            final Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
            attachments.put(attachment.attachmentId(), attachment);

            final MailMessage message = MailMessage.create(
                    journal.mailId(),
                    journal.recipientId(),
                    SenderIdentity.player(journal.senderId(), journal.senderDisplayName()),
                    journal.subject(),
                    journal.body(),
                    journal.createdAt(),
                    journal.expiresAt(),
                    List.of(journal.attachmentId()),
                    Map.of("currency-send-journal-id", journal.journalId().toString())
            );
            final Map<UUID, MailMessage> messages = new LinkedHashMap<>(current.messages());
            messages.put(message.mailId(), message);

            final CurrencySendJournal committed =
                    journal.transition(CurrencySendJournal.State.MAIL_COMMITTED, now, null);
            final Map<UUID, CurrencySendJournal> journals = new LinkedHashMap<>(current.currencySendJournals());
            journals.put(committed.journalId(), committed);
            committedRef.set(committed);

            return new MailSnapshot(
                    messages,
                    attachments,
                    current.recovery(),
                    current.itemSendJournals(),
                    journals,
                    current.attachmentClaimJournals()
            );
        });

        final CurrencySendJournal result = committedRef.get();
        if (result == null) {
            throw new IllegalStateException("currency mail commit produced no result");
        }
        return result;
    }

    /**
     * Swallows every failure, including a state mismatch, and replaces a null or blank reason with
     * a default note.
     */
    private void markRecoveryBestEffort(
            UUID journalId,
            CurrencySendJournal.State expected,
            String reason
    ) {
        try {
            transition(
                    journalId,
                    expected,
                    CurrencySendJournal.State.RECOVERY_REQUIRED,
                    reason == null || reason.isBlank()
                            ? "currency withdrawal outcome requires manual recovery inspection"
                            : reason
            );
        } catch (RuntimeException ignored) {
            // Best effort only; the callers report RECOVERY_REQUIRED either way.
        }
    }

    /**
     * The request constructor has already trimmed the text, so a subject of only spaces counts as
     * blank and lengths are measured after trimming. An empty body is allowed.
     */
    private PlayerCurrencySendResult validate(PlayerCurrencySendRequest request) {
        if (request.senderDisplayName().isBlank()) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.INVALID_REQUEST,
                    "sender display name cannot be blank"
            );
        }
        if (request.subject().isBlank()) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.INVALID_REQUEST,
                    "subject cannot be blank"
            );
        }
        if (request.subject().length() > settings.maxSubjectLength()) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.INVALID_REQUEST,
                    "subject exceeds configured maximum length"
            );
        }
        if (request.body().length() > settings.maxBodyLength()) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.INVALID_REQUEST,
                    "body exceeds configured maximum length"
            );
        }
        // The request's currencyId is lowercased, and it must equal the configured id exactly.
        if (!settings.currencyId().equals(request.currencyId())) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.INVALID_REQUEST,
                    "unsupported currency ID: " + request.currencyId()
            );
        }
        // NaN and infinities are rejected before the bounds, and both bounds are inclusive. With
        // limits 1.0 to 1000.0, an amount of 1000.0 passes and 1000.01 fails.
        if (!Double.isFinite(request.amount())
                || request.amount() < settings.minCurrencyAttachmentAmount()
                || request.amount() > settings.maxCurrencyAttachmentAmount()) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.INVALID_REQUEST,
                    "currency amount is outside configured limits"
            );
        }
        return null;
    }

    /**
     * Takes the latest non-aborted send by this sender across player messages, item journals and
     * currency journals, and returns the whole seconds left in the cooldown.
     */
    private long retryAfterSeconds(MailSnapshot snapshot, UUID senderId, Instant now) {
        // A cooldown of zero or less disables the check.
        if (settings.playerSendCooldownSeconds() <= 0) {
            return 0L;
        }

        // Counts player-sent messages of any status, including expired ones.
        Instant latest = snapshot.messages().values().stream()
                .filter(message -> message.sender().type() == SenderType.PLAYER)
                .filter(message -> senderId.equals(message.sender().senderId()))
                .map(MailMessage::createdAt)
                .max(Instant::compareTo)
                .orElse(null);

        final Instant latestItem = snapshot.itemSendJournals().values().stream()
                .filter(journal -> senderId.equals(journal.senderId()))
                .filter(journal -> journal.state() != ItemSendJournal.State.ABORTED)
                .map(ItemSendJournal::createdAt)
                .max(Instant::compareTo)
                .orElse(null);
        if (latestItem != null && (latest == null || latestItem.isAfter(latest))) {
            latest = latestItem;
        }

        final Instant latestCurrency = snapshot.currencySendJournals().values().stream()
                .filter(journal -> senderId.equals(journal.senderId()))
                .filter(journal -> journal.state() != CurrencySendJournal.State.ABORTED)
                .map(CurrencySendJournal::createdAt)
                .max(Instant::compareTo)
                .orElse(null);
        if (latestCurrency != null && (latest == null || latestCurrency.isAfter(latest))) {
            latest = latestCurrency;
        }
        if (latest == null) {
            return 0L;
        }

        final Instant allowedAt = latest.plusSeconds(settings.playerSendCooldownSeconds());
        // When now equals allowedAt, the cooldown is over.
        if (!now.isBefore(allowedAt)) {
            return 0L;
        }

        // Rounds up to whole seconds with a floor of 1. With a 30 s cooldown and the last send
        // 29.2 s ago, 800 ms remain and (800+999)/1000 gives 1. Under 1 ms left truncates to 0
        // millis, which the max lifts to 1.
        final long millis = Duration.between(now, allowedAt).toMillis();
        return Math.max(1L, (millis + 999L) / 1000L);
    }

    /**
     * Only player-sent mail that is active and not expired at now takes up capacity.
     */
    private boolean countsAgainstPlayerCapacity(MailMessage message, Instant now) {
        return message.sender().type() == SenderType.PLAYER
                && message.status() == MailStatus.ACTIVE
                && !message.isExpiredAt(now);
    }

    private CurrencySendJournal requireJournal(
            MailSnapshot snapshot,
            UUID journalId,
            CurrencySendJournal.State expected
    ) {
        final CurrencySendJournal journal = snapshot.currencySendJournals().get(journalId);
        if (journal == null) {
            throw new IllegalStateException("currency send journal no longer exists");
        }
        if (journal.state() != expected) {
            throw new IllegalStateException(
                    "currency send journal state changed from expected " + expected + " to " + journal.state()
            );
        }
        return journal;
    }

    /**
     * reserved.add returns false for an id already drawn in this call, so the loop also rejects
     * repeats between the journal, mail and attachment ids.
     */
    private UUID nextUnusedUuid(MailSnapshot current, Set<UUID> reserved) {
        UUID candidate;
        do {
            candidate = Objects.requireNonNull(uuidSupplier.get(), "uuidSupplier returned null");
        } while (!reserved.add(candidate)
                || current.messages().containsKey(candidate)
                || current.attachments().containsKey(candidate)
                || current.itemSendJournals().containsKey(candidate)
                || current.currencySendJournals().containsKey(candidate));
        return candidate;
    }
}
