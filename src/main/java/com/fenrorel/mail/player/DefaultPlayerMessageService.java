/*
 * Validates a player-to-player mail request, then checks the sender's cooldown and the recipient's
 * capacity against the current snapshot inside one repository mutation before adding the message.
 * send handles the checks that need no stored state and then passes mutateSend to
 * repository.mutate. mutateSend returns either the unchanged snapshot or a copy with the message
 * added. It records the outcome in an AtomicReference, because the mutation function can only
 * return a snapshot. The clock and UUID source are fixed per instance and can be supplied through
 * the package-private constructor.
 */
package com.fenrorel.mail.player;

import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.SenderType;
import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.item.ItemSendJournal;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public final class DefaultPlayerMessageService implements PlayerMessageService {
    private final MailRepository repository;
    private final MailSettings settings;
    private final Clock clock;
    private final Supplier<UUID> uuidSupplier;

    public DefaultPlayerMessageService(
            MailRepository repository,
            MailSettings settings
    ) {
        // Public construction uses UTC system time and random UUIDs.
        this(repository, settings, Clock.systemUTC(), UUID::randomUUID);
    }

    DefaultPlayerMessageService(
            MailRepository repository,
            MailSettings settings,
            Clock clock,
            Supplier<UUID> uuidSupplier
    ) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.uuidSupplier = Objects.requireNonNull(uuidSupplier, "uuidSupplier");
    }

    @Override
    public PlayerMessageResult send(PlayerMessageRequest request) {
        if (request == null) {
            return PlayerMessageResult.failure(
                    PlayerMessageResult.Status.INVALID_REQUEST,
                    "request cannot be null"
            );
        }
        String validationError = validate(request);
        if (validationError != null) {
            return PlayerMessageResult.failure(
                    PlayerMessageResult.Status.INVALID_REQUEST,
                    validationError
            );
        }
        if (!settings.allowSelfSend() && request.senderId().equals(request.recipientId())) {
            return PlayerMessageResult.failure(
                    PlayerMessageResult.Status.SELF_SEND_REJECTED,
                    "sending mail to yourself is disabled"
            );
        }

        // Taken once so that the cooldown, capacity, expiry and creation time all use the same
        // instant.
        Instant now = clock.instant();
        AtomicReference<PlayerMessageResult> result = new AtomicReference<>();
        try {
            // Validation and the self-send check run first, so rejected requests never reach the
            // repository.
            repository.mutate(current -> mutateSend(current, request, now, result));
        } catch (MailPersistenceException exception) {
            return PlayerMessageResult.failure(
                    PlayerMessageResult.Status.PERSISTENCE_FAILURE,
                    "mail could not be persisted safely"
            );
        }
        PlayerMessageResult resolved = result.get();
        // Every return path of mutateSend sets a result, so null here means repository.mutate
        // returned without invoking it.
        if (resolved == null) {
            throw new IllegalStateException("player message mutation completed without a result");
        }
        return resolved;
    }

    private MailSnapshot mutateSend(
            MailSnapshot current,
            PlayerMessageRequest request,
            Instant now,
            AtomicReference<PlayerMessageResult> result
    ) {
        // The cooldown is checked first, so a sender who is still cooling down gets
        // COOLDOWN_ACTIVE even if the mailbox is also full.
        long retryAfter = retryAfterSeconds(current, request.senderId(), now);
        if (retryAfter > 0L) {
            result.set(PlayerMessageResult.failure(
                    PlayerMessageResult.Status.COOLDOWN_ACTIVE,
                retryAfter,
                "player mail send cooldown is active"
            ));
            return current;
        }

        long playerMailCount = current.messages().values().stream()
                .filter(message -> message.recipientId().equals(request.recipientId()))
                .filter(message -> countsAgainstPlayerCapacity(message, now))
                .count();
        // Non-aborted item and currency send journals whose mail is not yet in the snapshot count
        // as pending mail, so sends in progress reserve space. Once their message exists, only the
        // message count above applies and nothing is counted twice.
        long pendingItemMail = current.itemSendJournals().values().stream()
                .filter(journal -> journal.recipientId().equals(request.recipientId()))
                .filter(journal -> journal.state() != ItemSendJournal.State.ABORTED)
                .filter(journal -> !current.messages().containsKey(journal.mailId()))
                .count();
        long pendingCurrencyMail = current.currencySendJournals().values().stream()
                .filter(journal -> journal.recipientId().equals(request.recipientId()))
                .filter(journal -> journal.state() != CurrencySendJournal.State.ABORTED)
                .filter(journal -> !current.messages().containsKey(journal.mailId()))
                .count();
        // Example: capacity 50 with 48 counted messages, 1 pending item send and 1 pending
        // currency send totals 50, so the send is rejected.
        if (playerMailCount + pendingItemMail + pendingCurrencyMail
            >= settings.playerMailboxCapacity()) {
            result.set(PlayerMessageResult.failure(
                    PlayerMessageResult.Status.CAPACITY_REJECTED,
                    "recipient player mailbox capacity is full"
            ));
            return current;
        }

        // The id must not collide with any message, attachment or send-journal key in this
        // snapshot.
        UUID mailId = nextUnusedUuid(current);
        // With expiry turned off the message has no expiry time.
        Instant expiresAt = settings.expiryEnabled()
                ? now.plus(settings.expiryDays(), ChronoUnit.DAYS)
                : null;
        MailMessage message = MailMessage.create(
                mailId,
                request.recipientId(),
                SenderIdentity.player(request.senderId(), request.senderDisplayName()),
                request.subject(),
                request.body(),
                now,
                expiresAt,
                List.of(),
                Map.of()
        );
        // Copying into a LinkedHashMap keeps the existing order and puts the new message last. All
        // other parts of the snapshot are reused as they are.
        Map<UUID, MailMessage> messages = new LinkedHashMap<>(current.messages());
        messages.put(mailId, message);
        result.set(PlayerMessageResult.sent(mailId));
        return new MailSnapshot(
                messages,
                current.attachments(),
                current.recovery(),
                current.itemSendJournals(),
                current.currencySendJournals(),
                current.attachmentClaimJournals()
        );
    }

    private String validate(PlayerMessageRequest request) {
        // PlayerMessageRequest already trims these strings, so the blank and length checks apply
        // to the trimmed text. An empty body is allowed.
        if (request.senderDisplayName().isBlank()) {
            return "sender display name cannot be blank";
        }
        if (request.subject().isBlank()) {
            return "subject cannot be blank";
        }
        if (request.subject().length() > settings.maxSubjectLength()) {
            return "subject exceeds configured maximum length";
        }
        if (request.body().length() > settings.maxBodyLength()) {
            return "body exceeds configured maximum length";
        }
        return null;
    }

    private long retryAfterSeconds(MailSnapshot snapshot, UUID senderId, Instant now) {
        // A zero or negative cooldown turns the check off.
        if (settings.playerSendCooldownSeconds() <= 0) {
            return 0L;
        }
        // The last send time is the newest of the sender's player-sent messages and non-aborted
        // item and currency send journals, so journal-based sends also start the cooldown.
        Instant latest = snapshot.messages().values().stream()
                .filter(message -> message.sender().type() == SenderType.PLAYER)
                .filter(message -> senderId.equals(message.sender().senderId()))
                .map(MailMessage::createdAt)
                .max(Instant::compareTo)
                .orElse(null);
        Instant latestItemJournal = snapshot.itemSendJournals().values().stream()
                .filter(journal -> senderId.equals(journal.senderId()))
            .filter(journal -> journal.state() != ItemSendJournal.State.ABORTED)
                .map(ItemSendJournal::createdAt)
                .max(Instant::compareTo)
                .orElse(null);
        if (latestItemJournal != null
                && (latest == null || latestItemJournal.isAfter(latest))) {
            latest = latestItemJournal;
        }
        Instant latestCurrencyJournal = snapshot.currencySendJournals().values().stream()
            .filter(journal -> senderId.equals(journal.senderId()))
            .filter(journal -> journal.state() != CurrencySendJournal.State.ABORTED)
            .map(CurrencySendJournal::createdAt)
            .max(Instant::compareTo)
            .orElse(null);
        if (latestCurrencyJournal != null
            && (latest == null || latestCurrencyJournal.isAfter(latest))) {
            latest = latestCurrencyJournal;
        }
        if (latest == null) {
            return 0L;
        }
        Instant allowedAt = latest.plusSeconds(settings.playerSendCooldownSeconds());
        if (!now.isBefore(allowedAt)) {
            return 0L;
        }
        long millis = Duration.between(now, allowedAt).toMillis();
        // Rounds the remaining time up to whole seconds, never below 1. Example: with a 30 s
        // cooldown, a last send at 10:00:00 and now at 10:00:12.400, 17600 ms remain, reported as
        // 18.
        return Math.max(1L, (millis + 999L) / 1_000L);
    }

    private boolean countsAgainstPlayerCapacity(MailMessage message, Instant now) {
        // Only active, unexpired mail from players takes up a recipient's capacity. Mail from
        // other sender types does not.
        return message.sender().type() == SenderType.PLAYER
                && message.status() == MailStatus.ACTIVE
                && !message.isExpiredAt(now);
    }

    private UUID nextUnusedUuid(MailSnapshot current) {
        UUID candidate;
        do {
            // A null id from the supplier fails at once instead of being stored. The loop repeats
            // only on a collision.
            candidate = Objects.requireNonNull(uuidSupplier.get(), "uuidSupplier returned null");
        } while (current.messages().containsKey(candidate)
                || current.attachments().containsKey(candidate)
            || current.itemSendJournals().containsKey(candidate)
            || current.currencySendJournals().containsKey(candidate));
        return candidate;
    }
}
