/*
 * Immutable mail message value whose compact constructor validates and normalizes every component.
 * create builds a fresh unread ACTIVE message, and markRead, markUnread, tombstone and expire each
 * return a new instance through copy, stamped with a later-or-equal updatedAt. Attachments are
 * held only as ids. isExpiredAt compares the stored expiry against a given instant without
 * changing status, so callers that want the EXPIRED status must call expire themselves.
 */
package com.fenrorel.mail.domain;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record MailMessage(
        UUID mailId,
        UUID recipientId,
        SenderIdentity sender,
        String subject,
        String body,
        Instant createdAt,
        Instant updatedAt,
        boolean read,
        MailStatus status,
        Instant expiresAt,
        List<UUID> attachmentIds,
        Map<String, String> sourceMetadata) {

    /**
     * Runs on every construction, including each copy, so these checks also bind every transition.
     * expiresAt may be null, in which case isExpiredAt never reports expiry, and it may equal
     * createdAt.
     */
    public MailMessage {
        mailId = Objects.requireNonNull(mailId, "mailId");
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        sender = Objects.requireNonNull(sender, "sender");
        subject = normalizeText(subject, "subject", false);
        body = normalizeText(body, "body", true);
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        status = Objects.requireNonNull(status, "status");
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        if (expiresAt != null && expiresAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("expiresAt cannot be before createdAt");
        }
        attachmentIds = List.copyOf(Objects.requireNonNull(attachmentIds, "attachmentIds"));
        if (attachmentIds.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("attachmentIds cannot contain null values");
        }
        // distinct relies on UUID equality: ids [a, b, a] give a distinct count of 2 against a
        // size of 3 and are rejected.
        if (attachmentIds.stream().distinct().count() != attachmentIds.size()) {
            throw new IllegalArgumentException("attachmentIds cannot contain duplicates");
        }
        sourceMetadata = Map.copyOf(Objects.requireNonNull(sourceMetadata, "sourceMetadata"));
        if (sourceMetadata.entrySet().stream()
                .anyMatch(entry -> entry.getKey() == null || entry.getValue() == null)) {
            throw new IllegalArgumentException("sourceMetadata cannot contain null keys or values");
        }
    }

    /**
     * updatedAt starts equal to createdAt, read starts false and status starts ACTIVE; all
     * remaining checks come from the constructor.
     */
    public static MailMessage create(
            UUID mailId,
            UUID recipientId,
            SenderIdentity sender,
            String subject,
            String body,
            Instant createdAt,
            Instant expiresAt,
            List<UUID> attachmentIds,
            Map<String, String> sourceMetadata) {
        return new MailMessage(
                mailId,
                recipientId,
                sender,
                subject,
                body,
                createdAt,
                createdAt,
                false,
                MailStatus.ACTIVE,
                expiresAt,
                attachmentIds,
                sourceMetadata);
    }

    /**
     * An already-read message is returned as is, with updatedAt unchanged; otherwise copy stamps
     * now as the new updatedAt.
     */
    public MailMessage markRead(Instant now) {
        if (read) {
            return this;
        }
        return copy(true, status, now);
    }

    public MailMessage markUnread(Instant now) {
        if (!read) {
            return this;
        }
        return copy(false, status, now);
    }

    /**
     * Only an already-TOMBSTONED message is returned unchanged; an ACTIVE or EXPIRED one moves to
     * TOMBSTONED and keeps its read flag.
     */
    public MailMessage tombstone(Instant now) {
        if (status == MailStatus.TOMBSTONED) {
            return this;
        }
        return copy(read, MailStatus.TOMBSTONED, now);
    }

    public MailMessage expire(Instant now) {
        if (status == MailStatus.EXPIRED) {
            return this;
        }
        return copy(read, MailStatus.EXPIRED, now);
    }

    /**
     * The boundary is inclusive: with expiresAt at 12:00, now at 11:59 gives false and now at
     * 12:00 gives true.
     */
    public boolean isExpiredAt(Instant now) {
        Objects.requireNonNull(now, "now");
        return expiresAt != null && !now.isBefore(expiresAt);
    }

    private MailMessage copy(boolean newRead, MailStatus newStatus, Instant now) {
        Instant nextUpdatedAt = Objects.requireNonNull(now, "now");
        // Equal times pass, so two transitions in the same instant are allowed; a now earlier than
        // the current updatedAt is rejected.
        if (nextUpdatedAt.isBefore(updatedAt)) {
            throw new IllegalArgumentException("state transition time cannot move backwards");
        }
        return new MailMessage(
                mailId,
                recipientId,
                sender,
                subject,
                body,
                createdAt,
                nextUpdatedAt,
                newRead,
                newStatus,
                expiresAt,
                attachmentIds,
                sourceMetadata);
    }

    /**
     * Trims before the blank check, so a subject of "  Hi " becomes "Hi" and "   " is rejected,
     * while a body of "   " becomes the empty string.
     */
    private static String normalizeText(String value, String name, boolean allowBlank) {
        String normalized = Objects.requireNonNull(value, name).trim();
        if (!allowBlank && normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return normalized;
    }
}
