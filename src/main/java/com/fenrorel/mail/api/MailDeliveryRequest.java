package com.fenrorel.mail.api;

import com.fenrorel.mail.domain.SenderIdentity;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

///
/// Immutable request accepted by [MailDeliveryService].
///
/// Attachments represent value selected by the caller. For item attachments, providing an item does
/// not remove it from a player's inventory. Currency attachments contain only the intended currency
/// and positive amount.
///
/// @param recipientId target recipient
/// @param sender immutable sender identity
/// @param subject trimmed subject
/// @param body trimmed body
/// @param attachments immutable attachment requests
/// @param expiresAt optional expiration instant
/// @param sourceMetadata immutable non-null string metadata
/// @param idempotencyKey optional caller-supplied deduplication key
///
public record MailDeliveryRequest(
        UUID recipientId,
        SenderIdentity sender,
        String subject,
        String body,
        List<MailAttachmentRequest> attachments,
        Instant expiresAt,
        Map<String, String> sourceMetadata,
        String idempotencyKey) {

    public MailDeliveryRequest {
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        sender = Objects.requireNonNull(sender, "sender");
        subject = Objects.requireNonNull(subject, "subject").trim();
        body = Objects.requireNonNull(body, "body").trim();
        // List.copyOf detaches the list from the caller's list, so later edits to the source list
        // do not reach the request.
        attachments = List.copyOf(Objects.requireNonNull(attachments, "attachments"));
        // This check is reached only if the copy succeeded; it keeps the documented rule that no
        // attachment entry is null.
        if (attachments.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("attachments cannot contain null values");
        }
        // The map is copied for the same reason as the attachments; after the copy, later edits by
        // the caller cannot change the metadata.
        sourceMetadata = Map.copyOf(Objects.requireNonNull(sourceMetadata, "sourceMetadata"));
        if (sourceMetadata.entrySet().stream().anyMatch(entry -> entry.getKey() == null || entry.getValue() == null)) {
            throw new IllegalArgumentException("sourceMetadata cannot contain null keys or values");
        }
        // A blank key is treated as no key, so "  " and null both turn off deduplication.
        idempotencyKey = normalizeOptional(idempotencyKey);
    }

    ///
    /// Creates a message-only request.
    ///
    /// @param recipientId target recipient
    /// @param sender immutable sender identity
    /// @param subject subject
    /// @param body body text
    /// @return unsent request
    ///
    public static MailDeliveryRequest message(
            UUID recipientId,
            SenderIdentity sender,
            String subject,
            String body) {
        // Passes no expiry, no metadata and no idempotency key; the constructor still trims the
        // subject and body.
        return new MailDeliveryRequest(
                recipientId,
                sender,
                subject,
                body,
                List.of(),
                null,
                Map.of(),
                null);
    }

    /**
     * Trims the value and maps empty or null input to null; for example, " abc " becomes "abc" and
     * "   " becomes null.
     */
    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
