/*
 * Delivers mail from non-player senders. A request is checked against the configured limits, then
 * applied inside one repository mutation, which either replays an earlier delivery with the same
 * idempotency key, reports a conflict or full mailbox, or builds a new snapshot holding the
 * message and its attachments. The outcome leaves the mutation through an AtomicReference, because
 * the mutation function returns a snapshot instead. Idempotency keys are stored in message
 * metadata under a reserved prefix that caller metadata may not use. Timestamps come from the
 * injected clock and IDs from the injected supplier.
 */
package com.fenrorel.mail.service;

import com.fenrorel.mail.api.CurrencyMailAttachmentRequest;
import com.fenrorel.mail.api.ItemMailAttachmentRequest;
import com.fenrorel.mail.api.MailAttachmentRequest;
import com.fenrorel.mail.api.MailDeliveryRequest;
import com.fenrorel.mail.api.MailDeliveryResult;
import com.fenrorel.mail.api.MailDeliveryService;
import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.SenderType;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class DefaultMailDeliveryService implements MailDeliveryService {
    /**
     * Reserved metadata key prefix; validate rejects any caller key that starts with it, so
     * callers cannot write the idempotency entry themselves.
     */
    private static final String INTERNAL_METADATA_PREFIX = "__drataria_mail_";
    private static final String IDEMPOTENCY_METADATA_KEY =
            INTERNAL_METADATA_PREFIX + "idempotency_key";

    private final MailRepository repository;
    private final MailSettings settings;
    private final Clock clock;
    private final Supplier<UUID> uuidSupplier;

    public DefaultMailDeliveryService(MailRepository repository, MailSettings settings) {
        this(repository, settings, Clock.systemUTC(), UUID::randomUUID);
    }

    /**
     * Package-private constructor that lets a fixed clock and a predictable ID source be supplied,
     * for example one returning known UUIDs in sequence.
     */
    DefaultMailDeliveryService(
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
    public MailDeliveryResult deliver(MailDeliveryRequest request) {
        // A null request is answered with INVALID_REQUEST rather than thrown, and the repository
        // is never touched.
        if (request == null) {
            return MailDeliveryResult.failure(
                    MailDeliveryResult.Status.INVALID_REQUEST,
                    "request cannot be null"
            );
        }

        final String validationError = validate(request);
        if (validationError != null) {
            return MailDeliveryResult.failure(
                    MailDeliveryResult.Status.INVALID_REQUEST,
                    validationError
            );
        }

        // One instant is read up front and used for creation time, attachment times and default
        // expiry, so every part of one delivery shares the same timestamp.
        final Instant now = clock.instant();
        final AtomicReference<MailDeliveryResult> result = new AtomicReference<>();
        try {
            // The lambda hands a snapshot back to the repository, while the caller-facing outcome
            // goes into result; every return path in mutateDelivery sets it first.
            repository.mutate(snapshot -> mutateDelivery(snapshot, request, now, result));
        } catch (MailPersistenceException exception) {
            return MailDeliveryResult.failure(
                    MailDeliveryResult.Status.PERSISTENCE_FAILURE,
                    "mail could not be persisted safely"
            );
        }
        final MailDeliveryResult resolved = result.get();
        if (resolved == null) {
            throw new IllegalStateException("delivery mutation completed without a result");
        }
        return resolved;
    }

    /**
     * Never modifies current: replay, conflict and capacity rejection return it unchanged, and an
     * accepted delivery returns a new snapshot built from copied message and attachment maps.
     */
    private MailSnapshot mutateDelivery(
            MailSnapshot current,
            MailDeliveryRequest request,
            Instant now,
            AtomicReference<MailDeliveryResult> result
    ) {
        final MailMessage existing = findIdempotentMail(current, request);
        if (existing != null) {
            // Same source and key with identical content counts as a replay and returns the stored
            // mail ID without adding anything; any difference is IDEMPOTENCY_CONFLICT.
            if (matchesExisting(current, existing, request)) {
                result.set(MailDeliveryResult.replay(existing.mailId()));
            } else {
                result.set(MailDeliveryResult.failure(
                        MailDeliveryResult.Status.IDEMPOTENCY_CONFLICT,
                        "idempotency key is already used by a different delivery"
                ));
            }
            return current;
        }

        // Counts this recipient's mail from non-player senders that is ACTIVE and not expired;
        // with capacity 100 and 100 such messages the delivery is rejected, while player mail
        // never counts.
        final long protectedCount = current.messages().values().stream()
                .filter(message -> message.recipientId().equals(request.recipientId()))
                .filter(this::countsAgainstProtectedCapacity)
                .count();
        if (protectedCount >= settings.protectedMailboxCapacity()) {
            result.set(MailDeliveryResult.failure(
                    MailDeliveryResult.Status.CAPACITY_REJECTED,
                    "recipient protected mailbox capacity is full"
            ));
            return current;
        }

        // The mail ID is drawn before the attachments so each attachment can record which mail it
        // belongs to.
        final UUID mailId = nextUnusedUuid(current);
        final List<UUID> attachmentIds = new ArrayList<>(request.attachments().size());
        final Map<UUID, MailAttachment> attachments = new LinkedHashMap<>(current.attachments());
        for (final MailAttachmentRequest attachmentRequest : request.attachments()) {
            // This overload checks the growing attachments map, so two attachments in the same
            // delivery cannot receive the same ID.
            final UUID attachmentId = nextUnusedUuid(current, attachments);
            attachmentIds.add(attachmentId);
            attachments.put(
                    attachmentId,
                    createAttachment(
                            attachmentId,
                            mailId,
                            request.recipientId(),
                            attachmentRequest,
                            now
                    )
            );
        }

        final Instant expiresAt = resolveExpiry(request, now);
        // The stored metadata gains the idempotency key entry, which is what findIdempotentMail
        // matches on later.
        final Map<String, String> metadata = storedMetadata(request);
        final MailMessage message = MailMessage.create(
                mailId,
                request.recipientId(),
                request.sender(),
                request.subject(),
                request.body(),
                now,
                expiresAt,
                attachmentIds,
                metadata
        );
        final Map<UUID, MailMessage> messages = new LinkedHashMap<>(current.messages());
        messages.put(mailId, message);
        result.set(MailDeliveryResult.accepted(mailId));
        // Recovery data and all journal collections are carried over as they are; only messages
        // and attachments change.
        return new MailSnapshot(
                messages,
                attachments,
                current.recovery(),
                current.itemSendJournals(),
                current.currencySendJournals(),
                current.attachmentClaimJournals()
        );
    }

    /**
     * Returns the first problem as a message, or null when the request passes; checks run in
     * order, so a request with several faults reports only the first.
     */
    private String validate(MailDeliveryRequest request) {
        if (request.sender().type() == SenderType.PLAYER) {
            return "trusted delivery does not accept PLAYER senders";
        }
        // The subject must contain non-whitespace text and fit maxSubjectLength; the body may be
        // empty but is capped by maxBodyLength.
        if (request.subject().isBlank()) {
            return "subject cannot be blank";
        }
        if (request.subject().length() > settings.maxSubjectLength()) {
            return "subject exceeds configured maximum length";
        }
        if (request.body().length() > settings.maxBodyLength()) {
            return "body exceeds configured maximum length";
        }
        // Keys are scoped by the sender sourceKey, so an idempotent request without one is
        // refused, as is any key longer than 128 characters.
        if (request.idempotencyKey() != null) {
            if (request.sender().sourceKey() == null) {
                return "idempotent trusted delivery requires sender sourceKey";
            }
            if (request.idempotencyKey().length() > 128) {
                return "idempotency key exceeds 128 characters";
            }
        }
        if (request.sourceMetadata().keySet().stream()
                .anyMatch(key -> key.startsWith(INTERNAL_METADATA_PREFIX))) {
            return "source metadata uses a reserved Drataria Mail key";
        }

        // Only item attachments count toward maxItemAttachmentsPerMail; with a maximum of 3, three
        // items plus two currency attachments pass, while four items fail.
        int itemCount = 0;
        for (final MailAttachmentRequest attachment : request.attachments()) {
            if (attachment instanceof ItemMailAttachmentRequest itemRequest) {
                itemCount++;
                final String itemError = validateItem(itemRequest.item());
                if (itemError != null) {
                    return itemError;
                }
            } else if (attachment instanceof CurrencyMailAttachmentRequest currencyRequest) {
                // Only the one configured currency ID is accepted, and its amount must lie within
                // the configured minimum and maximum, both inclusive.
                if (!settings.currencyId().equals(currencyRequest.currencyId())) {
                    return "unsupported currency ID: " + currencyRequest.currencyId();
                }
                if (currencyRequest.amount() < settings.minCurrencyAttachmentAmount()
                        || currencyRequest.amount() > settings.maxCurrencyAttachmentAmount()) {
                    return "currency attachment amount is outside configured limits";
                }
            } else {
                return "unsupported attachment request type";
            }
        }
        if (itemCount > settings.maxItemAttachmentsPerMail()) {
            return "item attachment count exceeds configured maximum";
        }

        final Instant now = clock.instant();
        // An explicit expiry equal to the current instant is rejected, since it must be strictly
        // after now.
        if (request.expiresAt() != null && !request.expiresAt().isAfter(now)) {
            return "expiresAt must be in the future";
        }
        return null;
    }

    private String validateItem(ItemStack item) {
        final Material type = item.getType();
        if (settings.blockedMaterials().contains(type)) {
            return "item material is blocked: " + type;
        }
        if (!settings.allowShulkerBoxes() && isShulkerBox(type)) {
            return "shulker box attachments are disabled";
        }
        return null;
    }

    private static boolean isShulkerBox(Material material) {
        // Matches the plain box and any dyed variant whose name ends in _SHULKER_BOX, such as
        // RED_SHULKER_BOX.
        return material == Material.SHULKER_BOX || material.name().endsWith("_SHULKER_BOX");
    }

    /**
     * Turns a validated request into an available attachment tied to the mail and recipient; the
     * final throw only covers request types that validate already refuses.
     */
    private MailAttachment createAttachment(
            UUID attachmentId,
            UUID mailId,
            UUID recipientId,
            MailAttachmentRequest request,
            Instant now
    ) {
        if (request instanceof ItemMailAttachmentRequest itemRequest) {
            return ItemAttachment.available(
                    attachmentId, mailId, recipientId, itemRequest.item(), now);
        }
        if (request instanceof CurrencyMailAttachmentRequest currencyRequest) {
            return CurrencyAttachment.available(
                    attachmentId,
                    mailId,
                    recipientId,
                    currencyRequest.currencyId(),
                    currencyRequest.amount(),
                    now
            );
        }
        throw new IllegalArgumentException("unsupported attachment request type");
    }

    /**
     * An explicit expiresAt wins even when expiry is disabled; otherwise disabled expiry gives
     * null, and the default is now plus expiryDays, for example 30 days after now.
     */
    private Instant resolveExpiry(MailDeliveryRequest request, Instant now) {
        if (request.expiresAt() != null) {
            return request.expiresAt();
        }
        if (!settings.expiryEnabled()) {
            return null;
        }
        return now.plus(settings.expiryDays(), ChronoUnit.DAYS);
    }

    private boolean countsAgainstProtectedCapacity(MailMessage message) {
        if (message.sender().type() == SenderType.PLAYER) {
            return false;
        }
        if (message.status() != MailStatus.ACTIVE) {
            return false;
        }
        return !message.isExpiredAt(clock.instant());
    }

    /**
     * Returns the first message with the same sender sourceKey whose reserved metadata entry
     * equals the key, or null when the request carries no key.
     */
    private MailMessage findIdempotentMail(MailSnapshot snapshot, MailDeliveryRequest request) {
        if (request.idempotencyKey() == null) {
            return null;
        }
        final String sourceKey = request.sender().sourceKey();
        for (final MailMessage message : snapshot.messages().values()) {
            if (!Objects.equals(sourceKey, message.sender().sourceKey())) {
                continue;
            }
            if (!request.idempotencyKey().equals(
                    message.sourceMetadata().get(IDEMPOTENCY_METADATA_KEY))) {
                continue;
            }
            return message;
        }
        return null;
    }

    /**
     * Compares every caller-visible field; expiry is recomputed from the stored creation time, so
     * a default expiry matches only while the expiry settings give the same result as at the first
     * delivery.
     */
    private boolean matchesExisting(
            MailSnapshot snapshot,
            MailMessage existing,
            MailDeliveryRequest request
    ) {
        if (!existing.recipientId().equals(request.recipientId())
                || !existing.sender().equals(request.sender())
                || !existing.subject().equals(request.subject())
                || !existing.body().equals(request.body())
                || !Objects.equals(existing.expiresAt(), resolveExpiry(request, existing.createdAt()))
                || !callerMetadata(existing).equals(request.sourceMetadata())
                || existing.attachmentIds().size() != request.attachments().size()) {
            return false;
        }

        // Attachments are compared by position, so the same attachments in a different order count
        // as a conflict.
        for (int index = 0; index < existing.attachmentIds().size(); index++) {
            // If the stored ID has no attachment, stored is null and attachmentMatches returns
            // false, because instanceof is false for null.
            final MailAttachment stored = snapshot.attachments().get(existing.attachmentIds().get(index));
            final MailAttachmentRequest requested = request.attachments().get(index);
            if (!attachmentMatches(stored, requested)) {
                return false;
            }
        }
        return true;
    }

    private boolean attachmentMatches(MailAttachment stored, MailAttachmentRequest requested) {
        if (stored instanceof ItemAttachment itemAttachment
                && requested instanceof ItemMailAttachmentRequest itemRequest) {
            final ItemStack storedItem = itemAttachment.item();
            final ItemStack requestedItem = itemRequest.item();
            // isSimilar ignores stack size, so the amount is compared separately; 16 and 32 of the
            // same item do not match.
            return storedItem.getAmount() == requestedItem.getAmount()
                    && storedItem.isSimilar(requestedItem);
        }
        if (stored instanceof CurrencyAttachment currencyAttachment
                && requested instanceof CurrencyMailAttachmentRequest currencyRequest) {
            return currencyAttachment.currencyId().equals(currencyRequest.currencyId())
                    && Double.compare(currencyAttachment.amount(), currencyRequest.amount()) == 0;
        }
        return false;
    }

    /**
     * Removes the reserved key so the stored metadata can be compared with what the caller passed;
     * Map equality ignores insertion order.
     */
    private Map<String, String> callerMetadata(MailMessage message) {
        final Map<String, String> metadata = new LinkedHashMap<>(message.sourceMetadata());
        metadata.remove(IDEMPOTENCY_METADATA_KEY);
        return Map.copyOf(metadata);
    }

    private Map<String, String> storedMetadata(MailDeliveryRequest request) {
        final Map<String, String> metadata = new LinkedHashMap<>(request.sourceMetadata());
        if (request.idempotencyKey() != null) {
            metadata.put(IDEMPOTENCY_METADATA_KEY, request.idempotencyKey());
        }
        return Map.copyOf(metadata);
    }

    /**
     * Draws IDs until one is used by neither a stored message nor a stored attachment; a supplier
     * that returns null fails at once.
     */
    private UUID nextUnusedUuid(MailSnapshot current) {
        UUID candidate;
        do {
            candidate = Objects.requireNonNull(uuidSupplier.get(), "uuidSupplier returned null");
        } while (current.messages().containsKey(candidate)
                || current.attachments().containsKey(candidate));
        return candidate;
    }

    private UUID nextUnusedUuid(
            MailSnapshot current,
            Map<UUID, MailAttachment> candidateAttachments
    ) {
        UUID candidate;
        do {
            candidate = Objects.requireNonNull(uuidSupplier.get(), "uuidSupplier returned null");
        } while (current.messages().containsKey(candidate)
                || candidateAttachments.containsKey(candidate));
        return candidate;
    }
}
