/*
 * Sends a player's selected inventory items as mail by walking a durable item-send journal through
 * its states, persisting each state before the next side effect. send validates the request, then
 * prepare runs inside a repository mutation: it applies cooldown, busy-slot and capacity checks
 * and records a PREPARED journal with pre-reserved mail and attachment ids. The journal moves to
 * REMOVAL_IN_PROGRESS before the removal gateway is called, then to ITEM_REMOVED, then commitMail
 * writes the message and attachments together with MAIL_COMMITTED, and a final step records
 * COMPLETED. transition and commitMail both refuse to act unless the journal is still in the
 * expected state. Results built inside mutation lambdas are carried out through AtomicReference
 * holders.
 */
package com.fenrorel.mail.send.item;

import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.SenderType;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.send.currency.CurrencySendJournal;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class DefaultPlayerItemSendService implements PlayerItemSendService {
    private final MailRepository repository;
    private final MailSettings settings;
    private final ItemRemovalGateway removalGateway;
    private final Clock clock;
    private final Supplier<UUID> uuidSupplier;

    /**
     * Uses the UTC system clock and random UUIDs; the package-private constructor below lets a
     * fixed clock and a scripted id supplier be injected instead.
     */
    public DefaultPlayerItemSendService(MailRepository repository, MailSettings settings, ItemRemovalGateway removalGateway) {
        this(repository, settings, removalGateway, Clock.systemUTC(), UUID::randomUUID);
    }

    DefaultPlayerItemSendService(
        MailRepository repository,
        MailSettings settings,
        ItemRemovalGateway removalGateway,
        Clock clock,
        Supplier<UUID> uuidSupplier
    ) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.removalGateway = Objects.requireNonNull(removalGateway, "removalGateway");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.uuidSupplier = Objects.requireNonNull(uuidSupplier, "uuidSupplier");
    }

    @Override
    public PlayerItemSendResult send(PlayerItemSendRequest request) {
        if (request == null) {
            return PlayerItemSendResult.failure(PlayerItemSendResult.Status.INVALID_REQUEST, "request cannot be null");
        }
        PlayerItemSendResult validationFailure = validate(request);
        if (validationFailure != null) {
            return validationFailure;
        }
        // Runs only after validation has passed, so both ids are compared on a request that
        // already passed the text and selection checks.
        if (!settings.allowSelfSend() && request.senderId().equals(request.recipientId())) {
            return PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.SELF_SEND_REJECTED,
                "sending mail to yourself is disabled"
            );
        }

        // A single instant is captured here so that the cooldown check, the capacity expiry test,
        // the journal's createdAt and the mail expiry all agree.
        Instant now = clock.instant();
        // The mutation lambda cannot assign locals, so these holders carry its outcome out;
        // prepare sets at most one of them.
        AtomicReference<PlayerItemSendResult> prepareRejection = new AtomicReference<>();
        AtomicReference<ItemSendJournal> preparedRef = new AtomicReference<>();
        try {
            repository.mutate(current -> prepare(current, request, now, prepareRejection, preparedRef));
        } catch (MailPersistenceException exception) {
            return PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.PERSISTENCE_FAILURE,
                "item send intent could not be persisted before inventory removal"
            );
        }
        if (prepareRejection.get() != null) {
            return prepareRejection.get();
        }

        ItemSendJournal prepared = preparedRef.get();
        // Reaching here with neither holder set means prepare returned without choosing an
        // outcome, which is treated as an internal error rather than a user-facing failure.
        if (prepared == null) {
            throw new IllegalStateException("item send prepare mutation produced no result");
        }

        ItemSendJournal inProgress;
        try {
            // REMOVAL_IN_PROGRESS is persisted before the gateway is called, so an interruption
            // during removal leaves a journal showing that items may have left the inventory.
            inProgress = transition(prepared.journalId(), ItemSendJournal.State.PREPARED, ItemSendJournal.State.REMOVAL_IN_PROGRESS, null);
        } catch (MailPersistenceException exception) {
            return PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.PERSISTENCE_FAILURE,
                prepared.journalId(),
                prepared.mailId(),
                "inventory removal was not started because the custody checkpoint could not persist"
            );
        }

        ItemRemovalGateway.RemovalResult removal;
        try {
            removal = removalGateway.remove(inProgress);
        } catch (RuntimeException exception) {
            markRecoveryBestEffort(inProgress.journalId(), ItemSendJournal.State.REMOVAL_IN_PROGRESS,
                "inventory removal threw before a trustworthy outcome was returned: " + exception.getClass().getSimpleName());
            return PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.RECOVERY_REQUIRED,
                inProgress.journalId(),
                inProgress.mailId(),
                "inventory removal outcome is not trustworthy; recovery inspection is required"
            );
        }

        // An ABORTED journal is excluded from the cooldown, capacity and busy-slot checks, so the
        // player can retry at once.
        if (removal.status() == ItemRemovalGateway.RemovalStatus.NOT_REMOVED) {
            try {
                transition(inProgress.journalId(), ItemSendJournal.State.REMOVAL_IN_PROGRESS, ItemSendJournal.State.ABORTED, removal.message());
            } catch (MailPersistenceException exception) {
                markRecoveryBestEffort(inProgress.journalId(), ItemSendJournal.State.REMOVAL_IN_PROGRESS,
                    "inventory was not removed, but the safe abort state could not persist");
                return PlayerItemSendResult.failure(
                    PlayerItemSendResult.Status.RECOVERY_REQUIRED,
                    inProgress.journalId(),
                    inProgress.mailId(),
                    "items were not removed, but custody state requires recovery inspection"
                );
            }
            return PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.INVENTORY_NOT_REMOVED,
                inProgress.journalId(),
                inProgress.mailId(),
                removal.message()
            );
        }

        // The gateway could not tell whether the stacks were removed, so the send stops at
        // RECOVERY_REQUIRED without writing any mail.
        if (removal.status() == ItemRemovalGateway.RemovalStatus.AMBIGUOUS) {
            markRecoveryBestEffort(inProgress.journalId(), ItemSendJournal.State.REMOVAL_IN_PROGRESS, removal.message());
            return PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.RECOVERY_REQUIRED,
                inProgress.journalId(),
                inProgress.mailId(),
                removal.message()
            );
        }

        ItemSendJournal removed;
        try {
            // This checkpoint records that items are out of the inventory; it must exist before
            // commitMail, which accepts only ITEM_REMOVED journals.
            removed = transition(inProgress.journalId(), ItemSendJournal.State.REMOVAL_IN_PROGRESS, ItemSendJournal.State.ITEM_REMOVED, null);
        } catch (MailPersistenceException exception) {
            markRecoveryBestEffort(inProgress.journalId(), ItemSendJournal.State.REMOVAL_IN_PROGRESS,
                "item removal was confirmed but ITEM_REMOVED could not be persisted");
            return PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.RECOVERY_REQUIRED,
                inProgress.journalId(),
                inProgress.mailId(),
                "items were removed but the durable custody checkpoint failed"
            );
        }

        ItemSendJournal committed;
        try {
            committed = commitMail(removed);
        } catch (MailPersistenceException exception) {
            return PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.RECOVERY_REQUIRED,
                removed.journalId(),
                removed.mailId(),
                "items were removed; local mail commit must be completed from the durable journal"
            );
        }

        try {
            transition(committed.journalId(), ItemSendJournal.State.MAIL_COMMITTED, ItemSendJournal.State.COMPLETED, null);
        } catch (MailPersistenceException ignored) {
            // The mail is already committed; a failed completion checkpoint leaves the journal at MAIL_COMMITTED.
        }
        // Success is reported from the committed journal, so it is returned even when the
        // COMPLETED checkpoint above was not written.
        return PlayerItemSendResult.sent(committed.journalId(), committed.mailId());
    }

    /**
     * Runs inside repository.mutate and returns either the unchanged snapshot, after setting
     * rejection, or a new snapshot holding one new PREPARED journal. The checks run in order:
     * cooldown, then busy slots, then recipient capacity.
     */
    private MailSnapshot prepare(
        MailSnapshot current,
        PlayerItemSendRequest request,
        Instant now,
        AtomicReference<PlayerItemSendResult> rejection,
        AtomicReference<ItemSendJournal> prepared
    ) {
        long retryAfter = retryAfterSeconds(current, request.senderId(), now);
        if (retryAfter > 0L) {
            rejection.set(PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.COOLDOWN_ACTIVE,
                retryAfter,
                "player mail send cooldown is active"
            ));
            return current;
        }
        if (sourceSlotsBusy(current, request)) {
            rejection.set(PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.SOURCE_BUSY,
                "one or more selected inventory slots already belong to an unresolved item send"
            ));
            return current;
        }
        // Capacity counts the recipient's active, unexpired player mail plus in-flight item and
        // currency journals whose mail is not yet committed; a journal whose mail exists is
        // skipped so it is not counted twice. Example: capacity 10, 7 messages, 2 pending item
        // journals and 1 pending currency journal gives 10 >= 10, so the send is rejected.
        long existingPlayerMail = current.messages().values().stream()
            .filter(message -> message.recipientId().equals(request.recipientId()))
            .filter(message -> countsAgainstPlayerCapacity(message, now))
            .count();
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
        if (existingPlayerMail + pendingItemMail + pendingCurrencyMail >= settings.playerMailboxCapacity()) {
            rejection.set(PlayerItemSendResult.failure(
                PlayerItemSendResult.Status.CAPACITY_REJECTED,
                "recipient player mailbox capacity is full"
            ));
            return current;
        }

        // The shared reserved set keeps the journal, mail and attachment ids distinct from each
        // other as well as from existing keys; three selections draw five ids.
        Set<UUID> reserved = new HashSet<>();
        UUID journalId = nextUnusedUuid(current, reserved);
        UUID mailId = nextUnusedUuid(current, reserved);
        List<UUID> attachmentIds = new ArrayList<>(request.selections().size());
        for (int index = 0; index < request.selections().size(); index++) {
            attachmentIds.add(nextUnusedUuid(current, reserved));
        }
        // With expiry enabled and expiryDays 30, mail prepared at now expires at now plus 30 days;
        // with expiry disabled the value is null.
        Instant expiresAt = settings.expiryEnabled() ? now.plus(settings.expiryDays(), ChronoUnit.DAYS) : null;
        ItemSendJournal journal = ItemSendJournal.prepared(
            journalId,
            request.senderId(),
            request.senderDisplayName(),
            request.recipientId(),
            request.subject(),
            request.body(),
            request.selections(),
            mailId,
            attachmentIds,
            expiresAt,
            now
        );
        // The journal map is copied rather than changed in place, and the LinkedHashMap keeps the
        // existing insertion order with the new journal last.
        Map<UUID, ItemSendJournal> journals = new LinkedHashMap<>(current.itemSendJournals());
        journals.put(journalId, journal);
        prepared.set(journal);
        // All other parts of the snapshot are passed through unchanged, so this mutation touches
        // only the item journal map.
        return new MailSnapshot(current.messages(), current.attachments(), current.recovery(), journals,
            current.currencySendJournals(),
            current.attachmentClaimJournals());
    }

    /**
     * Acts as a compare-and-set on one journal: requireJournal throws unless the stored state
     * equals expected, and only then is the transitioned journal written and returned. The
     * timestamp is taken before mutate and passed to the journal's own transition method.
     */
    private ItemSendJournal transition(
        UUID journalId,
        ItemSendJournal.State expected,
        ItemSendJournal.State next,
        String note
    ) {
        AtomicReference<ItemSendJournal> transitioned = new AtomicReference<>();
        Instant now = clock.instant();
        repository.mutate(current -> {
            ItemSendJournal journal = requireJournal(current, journalId, expected);
            ItemSendJournal nextJournal = journal.transition(next, now, note);
            Map<UUID, ItemSendJournal> journals = new LinkedHashMap<>(current.itemSendJournals());
            journals.put(journalId, nextJournal);
            transitioned.set(nextJournal);
            return new MailSnapshot(current.messages(), current.attachments(), current.recovery(), journals,
                current.currencySendJournals(),
                current.attachmentClaimJournals());
        });
        ItemSendJournal result = transitioned.get();
        if (result == null) {
            throw new IllegalStateException("item send transition produced no result");
        }
        return result;
    }

    /**
     * Checks again that the ids reserved during prepare are still unused, because they were
     * reserved in an earlier mutation. It writes every attachment, the message and the
     * MAIL_COMMITTED journal into one returned snapshot.
     */
    private ItemSendJournal commitMail(ItemSendJournal removed) {
        AtomicReference<ItemSendJournal> committedRef = new AtomicReference<>();
        Instant now = clock.instant();
        repository.mutate(current -> {
            ItemSendJournal journal = requireJournal(current, removed.journalId(), ItemSendJournal.State.ITEM_REMOVED);
            if (current.messages().containsKey(journal.mailId())) {
                throw new IllegalStateException("future item-send mail UUID is already in use");
            }
            for (UUID attachmentId : journal.attachmentIds()) {
                if (current.attachments().containsKey(attachmentId)) {
                    throw new IllegalStateException("future item-send attachment UUID is already in use");
                }
            }

            Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
            // Selections and attachment ids are paired by index, so attachmentIds[i] receives
            // selections[i]'s stack; prepare created both lists with the same size.
            for (int index = 0; index < journal.selections().size(); index++) {
                UUID attachmentId = journal.attachmentIds().get(index);
                ItemStack item = journal.selections().get(index).item();
                attachments.put(
                    attachmentId,
                    ItemAttachment.available(attachmentId, journal.mailId(), journal.recipientId(), item, journal.createdAt())
                );
            }
            // The mail takes the journal's createdAt, which is the prepare time rather than the
            // commit time, and its metadata links back to the journal id.
            MailMessage message = MailMessage.create(
                journal.mailId(),
                journal.recipientId(),
                SenderIdentity.player(journal.senderId(), journal.senderDisplayName()),
                journal.subject(),
                journal.body(),
                journal.createdAt(),
                journal.expiresAt(),
                journal.attachmentIds(),
                Map.of("item-send-journal-id", journal.journalId().toString())
            );
            Map<UUID, MailMessage> messages = new LinkedHashMap<>(current.messages());
            messages.put(message.mailId(), message);
            ItemSendJournal committed = journal.transition(ItemSendJournal.State.MAIL_COMMITTED, now, null);
            Map<UUID, ItemSendJournal> journals = new LinkedHashMap<>(current.itemSendJournals());
            journals.put(committed.journalId(), committed);
            committedRef.set(committed);
            return new MailSnapshot(messages, attachments, current.recovery(), journals, current.currencySendJournals(),
                current.attachmentClaimJournals());
        });
        ItemSendJournal result = committedRef.get();
        if (result == null) {
            throw new IllegalStateException("item mail commit produced no result");
        }
        return result;
    }

    /**
     * The reason falls back to a default text when it is null or blank. The transition succeeds
     * only if the journal is still in the expected state; otherwise requireJournal throws and the
     * exception is swallowed.
     */
    private void markRecoveryBestEffort(UUID journalId, ItemSendJournal.State expected, String reason) {
        try {
            transition(journalId, expected, ItemSendJournal.State.RECOVERY_REQUIRED,
                reason == null || reason.isBlank() ? "item removal outcome requires manual recovery inspection" : reason);
        } catch (RuntimeException ignored) {
            // Secondary failures are ignored so the caller still reports the original outcome.
        }
    }

    /**
     * Returns the first failure found, or null when the request passes; cheap text and count
     * checks run before the per-item policy loop.
     */
    private PlayerItemSendResult validate(PlayerItemSendRequest request) {
        if (request.senderDisplayName().isBlank()) {
            return PlayerItemSendResult.failure(PlayerItemSendResult.Status.INVALID_REQUEST, "sender display name cannot be blank");
        }
        if (request.subject().isBlank()) {
            return PlayerItemSendResult.failure(PlayerItemSendResult.Status.INVALID_REQUEST, "subject cannot be blank");
        }
        if (request.subject().length() > settings.maxSubjectLength()) {
            return PlayerItemSendResult.failure(PlayerItemSendResult.Status.INVALID_REQUEST, "subject exceeds configured maximum length");
        }
        if (request.body().length() > settings.maxBodyLength()) {
            return PlayerItemSendResult.failure(PlayerItemSendResult.Status.INVALID_REQUEST, "body exceeds configured maximum length");
        }
        // Between one and the configured maximum selections are allowed; with a maximum of 5, a
        // request with 6 selections is rejected.
        if (request.selections().isEmpty() || request.selections().size() > settings.maxItemAttachmentsPerMail()) {
            return PlayerItemSendResult.failure(PlayerItemSendResult.Status.INVALID_REQUEST, "item attachment count is outside the configured limit");
        }
        if (request.selections().stream().anyMatch(Objects::isNull)) {
            return PlayerItemSendResult.failure(PlayerItemSendResult.Status.INVALID_REQUEST, "item selections cannot contain null values");
        }
        // Slots are compared by distinct count; slots [3, 5, 3] give 2 distinct values against 3
        // selections, so the request is rejected.
        if (request.selections().stream().map(ItemSendSelection::slot).distinct().count() != request.selections().size()) {
            return PlayerItemSendResult.failure(PlayerItemSendResult.Status.INVALID_REQUEST, "item selections cannot contain duplicate inventory slots");
        }
        for (ItemSendSelection selection : request.selections()) {
            ItemStack item = selection.item();
            Material material = item.getType();
            if (settings.blockedMaterials().contains(material)) {
                return PlayerItemSendResult.failure(PlayerItemSendResult.Status.ITEM_POLICY_REJECTED, material + " is blocked from player mail");
            }
            // Matches on the material name suffix, so the plain box and every colored variant are covered.
            if (!settings.allowShulkerBoxes() && material.name().endsWith("SHULKER_BOX")) {
                return PlayerItemSendResult.failure(PlayerItemSendResult.Status.ITEM_POLICY_REJECTED, "shulker boxes are disabled for player mail");
            }
            if (!settings.allowCustomItems() && hasPersistentCustomData(item)) {
                return PlayerItemSendResult.failure(PlayerItemSendResult.Status.ITEM_POLICY_REJECTED, "custom items are disabled for player mail");
            }
        }
        return null;
    }

    /**
     * An item counts as custom when its meta's persistent data container has any entry; items
     * without meta never count as custom.
     */
    private static boolean hasPersistentCustomData(ItemStack item) {
        if (!item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return !meta.getPersistentDataContainer().isEmpty();
    }

    /**
     * Takes the sender's most recent send across player-sent messages, non-aborted item journals
     * and non-aborted currency journals, then rounds the remaining wait up to whole seconds.
     * Example: cooldown 30, latest send 10:00:00 and now 10:00:12.300 give allowedAt 10:00:30 and
     * 17700 ms, so (17700 + 999) / 1000 = 18.
     */
    private long retryAfterSeconds(MailSnapshot snapshot, UUID senderId, Instant now) {
        if (settings.playerSendCooldownSeconds() <= 0) {
            return 0L;
        }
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
        if (latestItemJournal != null && (latest == null || latestItemJournal.isAfter(latest))) {
            latest = latestItemJournal;
        }
        Instant latestCurrencyJournal = snapshot.currencySendJournals().values().stream()
            .filter(journal -> senderId.equals(journal.senderId()))
            .filter(journal -> journal.state() != CurrencySendJournal.State.ABORTED)
            .map(CurrencySendJournal::createdAt)
            .max(Instant::compareTo)
            .orElse(null);
        if (latestCurrencyJournal != null && (latest == null || latestCurrencyJournal.isAfter(latest))) {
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
        // The floor of 1 covers a sub-millisecond remainder, where toMillis gives 0 and the
        // rounding would otherwise report 0 while the cooldown is still active.
        return Math.max(1L, (millis + 999L) / 1_000L);
    }

    /**
     * Rejects a request if any of its slots appears in one of the sender's own journals that still
     * holds source inventory. Example: a PREPARED journal on slots 4 and 7 blocks a new request
     * that includes slot 7.
     */
    private boolean sourceSlotsBusy(MailSnapshot snapshot, PlayerItemSendRequest request) {
        Set<Integer> requested = new HashSet<>();
        for (ItemSendSelection selection : request.selections()) {
            requested.add(selection.slot());
        }
        return snapshot.itemSendJournals().values().stream()
            .filter(journal -> journal.senderId().equals(request.senderId()))
            .filter(this::holdsSourceInventory)
            .flatMap(journal -> journal.selections().stream())
            .map(ItemSendSelection::slot)
            .anyMatch(requested::contains);
    }

    /**
     * These are the states in which the stacks may still be, or may not clearly have left, the
     * sender's inventory; ITEM_REMOVED and later states no longer hold slots.
     */
    private boolean holdsSourceInventory(ItemSendJournal journal) {
        return journal.state() == ItemSendJournal.State.PREPARED
            || journal.state() == ItemSendJournal.State.REMOVAL_IN_PROGRESS
            || journal.state() == ItemSendJournal.State.RECOVERY_REQUIRED;
    }

    /**
     * Only active, unexpired mail from players counts, so mail with any other sender type never
     * uses up player mailbox capacity.
     */
    private boolean countsAgainstPlayerCapacity(MailMessage message, Instant now) {
        return message.sender().type() == SenderType.PLAYER
            && message.status() == MailStatus.ACTIVE
            && !message.isExpiredAt(now);
    }

    /**
     * Throws both when the journal has vanished and when another mutation has already moved it on,
     * so a stale caller cannot overwrite a newer state.
     */
    private ItemSendJournal requireJournal(MailSnapshot snapshot, UUID journalId, ItemSendJournal.State expected) {
        ItemSendJournal journal = snapshot.itemSendJournals().get(journalId);
        if (journal == null) {
            throw new IllegalStateException("item send journal no longer exists");
        }
        if (journal.state() != expected) {
            throw new IllegalStateException("item send journal state changed from expected " + expected
                + " to " + journal.state());
        }
        return journal;
    }

    /**
     * Draws ids until one is new to the reserved set and is not a key of the messages,
     * attachments, item journal or currency journal maps; a null id from the supplier throws.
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
