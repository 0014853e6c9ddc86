/*
 * Holds one piece of quarantined durable state: a Kind, the source key, optional mail, recipient
 * and attachment IDs, a reason, a timestamp and the raw values read for it. The static factories
 * fix the Kind, stamp the current instant and pass null for any ID their kind does not carry. The
 * compact constructor deep-copies the raw values into an unmodifiable map. The rawData accessor
 * returns a further deep copy, so neither the caller's input nor a returned map shares mutable
 * maps, lists or item stacks with the stored record.
 */
package com.fenrorel.mail.persistence;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Quarantined durable state that could not be promoted into the live inbox safely.
 *
 * @param kind quarantined object category
 * @param sourceKey YAML source location that was preserved
 * @param mailId parent mail identifier when known, otherwise {@code null}
 * @param recipientId recipient identifier when known, otherwise {@code null}
 * @param attachmentId attachment identifier when known, otherwise {@code null}
 * @param reason validation failure summary
 * @param timestamp time when quarantined
 * @param rawData raw YAML values captured from the corrupt source
 */
public record MailRecoveryRecord(
        Kind kind,
        String sourceKey,
        UUID mailId,
        UUID recipientId,
        UUID attachmentId,
        String reason,
        Instant timestamp,
        Map<String, Object> rawData
) {

    /**
     * One constant per category of quarantined object; each has a matching static factory below.
     */
    public enum Kind {
        MESSAGE,
        ATTACHMENT,
        ITEM_SEND_JOURNAL,
        CURRENCY_SEND_JOURNAL,
        ATTACHMENT_CLAIM_JOURNAL
    }

    /**
     * Kind, source key, reason and timestamp must be non-null, and each throws
     * NullPointerException naming its field; the three IDs may be null when unknown.
     */
    public MailRecoveryRecord {
        kind = Objects.requireNonNull(kind, "kind");
        sourceKey = Objects.requireNonNull(sourceKey, "sourceKey");
        reason = Objects.requireNonNull(reason, "reason");
        timestamp = Objects.requireNonNull(timestamp, "timestamp");
        // A null raw map becomes an empty unmodifiable map rather than a failure.
        rawData = immutableRawMap(rawData);
    }

    /**
     * Message records carry no attachment ID, so null is passed in that slot.
     */
    public static MailRecoveryRecord message(
            String sourceKey,
            UUID mailId,
            UUID recipientId,
            String reason,
            Map<String, Object> rawData
    ) {
        return new MailRecoveryRecord(Kind.MESSAGE, sourceKey, mailId, recipientId, null, reason, Instant.now(), rawData);
    }

    public static MailRecoveryRecord attachment(
            String sourceKey,
            UUID mailId,
            UUID recipientId,
            UUID attachmentId,
            String reason,
            Map<String, Object> rawData
    ) {
        return new MailRecoveryRecord(Kind.ATTACHMENT, sourceKey, mailId, recipientId, attachmentId, reason, Instant.now(), rawData);
    }

    /**
     * Item-send journal records also carry no attachment ID, unlike the currency-send and
     * claim-journal factories.
     */
    public static MailRecoveryRecord itemSendJournal(
            String sourceKey,
            UUID mailId,
            UUID recipientId,
            String reason,
            Map<String, Object> rawData
    ) {
        return new MailRecoveryRecord(Kind.ITEM_SEND_JOURNAL, sourceKey, mailId, recipientId, null, reason, Instant.now(), rawData);
    }

    public static MailRecoveryRecord currencySendJournal(
            String sourceKey,
            UUID mailId,
            UUID recipientId,
            UUID attachmentId,
            String reason,
            Map<String, Object> rawData
    ) {
        return new MailRecoveryRecord(Kind.CURRENCY_SEND_JOURNAL, sourceKey, mailId, recipientId, attachmentId, reason, Instant.now(), rawData);
    }

    public static MailRecoveryRecord attachmentClaimJournal(
            String sourceKey,
            UUID mailId,
            UUID recipientId,
            UUID attachmentId,
            String reason,
            Map<String, Object> rawData
    ) {
        return new MailRecoveryRecord(Kind.ATTACHMENT_CLAIM_JOURNAL, sourceKey, mailId, recipientId, attachmentId, reason, Instant.now(), rawData);
    }

    /**
     * Returns a fresh, mutable LinkedHashMap deep copy on each call, so a caller's edits never
     * reach the stored unmodifiable map.
     */
    @Override
    public Map<String, Object> rawData() {
        return deepCopyMap(rawData);
    }

    private static Map<String, Object> immutableRawMap(Map<String, Object> source) {
        return Collections.unmodifiableMap(deepCopyMap(source));
    }

    private static Map<String, Object> deepCopyMap(Map<String, Object> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((key, value) -> copy.put(key, deepCopyValue(value)));
        return copy;
    }

    /**
     * Copies recursively: item stacks are cloned, nested maps and lists are rebuilt level by
     * level, and any other value, such as a string or number, is shared as it is.
     */
    private static Object deepCopyValue(Object value) {
        if (value instanceof ItemStack itemStack) {
            return itemStack.clone();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            // Nested map keys become strings through String.valueOf, so a key 5 becomes "5" and a
            // null key becomes "null". Two keys with the same string form collapse into one entry,
            // and the value visited last wins.
            map.forEach((key, nested) -> copy.put(String.valueOf(key), deepCopyValue(nested)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(entry -> copy.add(deepCopyValue(entry)));
            return copy;
        }
        return value;
    }
}
