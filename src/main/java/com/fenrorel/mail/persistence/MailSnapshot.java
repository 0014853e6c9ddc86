/*
 * Holds an immutable, validated view of the whole mail state: inbox messages and attachments keyed
 * by their own IDs, quarantined recovery records, and three journal maps keyed by journal ID.
 * Every constructor ends in the six-argument one. That constructor copies each map into a fresh
 * insertion-ordered map, drops null keys or values, rejects a key that differs from the value's
 * own ID, and then checks message-attachment and claim-attachment links, so every instance that
 * exists has passed those checks. Accessors return unmodifiable views of fresh copies, so a holder
 * cannot change a snapshot and a new one can be rebuilt from another's accessors.
 */
package com.fenrorel.mail.persistence;

import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.item.ItemSendJournal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable full-state view of the Drataria Mail directed-mail YAML source.
 *
 * Inbox messages and attachments have independent IDs. Valid attachment-backed
 * messages must reference existing attachment records for the same mail ID and
 * recipient. Send and claim workflow journals are tracked separately.
 */
public final class MailSnapshot {

    private final Map<UUID, MailMessage> messages;
    private final Map<UUID, MailAttachment> attachments;
    /**
     * Recovery records are kept in an immutable list and are never checked against messages or
     * attachments.
     */
    private final List<MailRecoveryRecord> recovery;
    private final Map<UUID, ItemSendJournal> itemSendJournals;
    private final Map<UUID, CurrencySendJournal> currencySendJournals;
    /**
     * Claim journals are the only journals cross-checked against attachments; item-send and
     * currency-send journals are checked only for key and ID agreement.
     */
    private final Map<UUID, AttachmentClaimJournal> attachmentClaimJournals;

    /**
     * The shorter constructors default each omitted journal map to empty, so a caller with no
     * journals of a kind gets an empty map for that kind.
     */
    public MailSnapshot(
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments,
            List<MailRecoveryRecord> recovery
    ) {
        this(messages, attachments, recovery, Map.of(), Map.of(), Map.of());
    }

    public MailSnapshot(
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments,
            List<MailRecoveryRecord> recovery,
            Map<UUID, ItemSendJournal> itemSendJournals
    ) {
        this(messages, attachments, recovery, itemSendJournals, Map.of(), Map.of());
    }

    public MailSnapshot(
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments,
            List<MailRecoveryRecord> recovery,
            Map<UUID, ItemSendJournal> itemSendJournals,
            Map<UUID, CurrencySendJournal> currencySendJournals
    ) {
        this(messages, attachments, recovery, itemSendJournals, currencySendJournals, Map.of());
    }

    public MailSnapshot(
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments,
            List<MailRecoveryRecord> recovery,
            Map<UUID, ItemSendJournal> itemSendJournals,
            Map<UUID, CurrencySendJournal> currencySendJournals,
            Map<UUID, AttachmentClaimJournal> attachmentClaimJournals
    ) {
        // The maps are copied before validation, so later changes to the caller's maps cannot
        // alter the checked state. The copies hold the same message, attachment and journal
        // objects, not copies of them.
        this.messages = copyMessages(messages);
        this.attachments = copyAttachments(attachments);
        // List.copyOf yields an unmodifiable list and throws NullPointerException if any record is
        // null, whereas the map copies skip null entries.
        this.recovery = recovery == null ? List.of() : List.copyOf(recovery);
        this.itemSendJournals = copyItemSendJournals(itemSendJournals);
        this.currencySendJournals = copyCurrencySendJournals(currencySendJournals);
        this.attachmentClaimJournals = copyAttachmentClaimJournals(attachmentClaimJournals);
        // Validation runs on the copied, null-filtered maps, so an attachment dropped here for a
        // null key or value can still cause a missing-attachment failure.
        validateRelationships(this.messages, this.attachments);
        validateClaimRelationships(this.attachments, this.attachmentClaimJournals);
    }

    /**
     * Passes validation trivially, since there are no links to check.
     */
    public static MailSnapshot empty() {
        return new MailSnapshot(Map.of(), Map.of(), List.of(), Map.of(), Map.of(), Map.of());
    }

    /**
     * Each call builds a new copy wrapped as unmodifiable; put or remove on the result throws
     * UnsupportedOperationException, and the cost grows with the number of messages.
     */
    public Map<UUID, MailMessage> messages() {
        return Collections.unmodifiableMap(copyMessages(messages));
    }

    public Map<UUID, MailAttachment> attachments() {
        return Collections.unmodifiableMap(copyAttachments(attachments));
    }

    /**
     * The stored list is already unmodifiable, so it is returned without copying.
     */
    public List<MailRecoveryRecord> recovery() {
        return recovery;
    }

    public Map<UUID, ItemSendJournal> itemSendJournals() {
        return Collections.unmodifiableMap(copyItemSendJournals(itemSendJournals));
    }

    public Map<UUID, CurrencySendJournal> currencySendJournals() {
        return Collections.unmodifiableMap(copyCurrencySendJournals(currencySendJournals));
    }

    public Map<UUID, AttachmentClaimJournal> attachmentClaimJournals() {
        return Collections.unmodifiableMap(copyAttachmentClaimJournals(attachmentClaimJournals));
    }

    /**
     * Entries with a null key or a null journal are dropped without notice. A key that differs
     * from journalId throws IllegalArgumentException and aborts the whole copy.
     */
    private static Map<UUID, ItemSendJournal> copyItemSendJournals(Map<UUID, ItemSendJournal> source) {
        Map<UUID, ItemSendJournal> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((id, journal) -> {
            if (id == null || journal == null) {
                return;
            }
            if (!id.equals(journal.journalId())) {
                throw new IllegalArgumentException("Item-send journal map key does not match journal ID");
            }
            copy.put(id, journal);
        });
        return copy;
    }

    private static Map<UUID, CurrencySendJournal> copyCurrencySendJournals(Map<UUID, CurrencySendJournal> source) {
        Map<UUID, CurrencySendJournal> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((id, journal) -> {
            if (id == null || journal == null) {
                return;
            }
            if (!id.equals(journal.journalId())) {
                throw new IllegalArgumentException("Currency-send journal map key does not match journal ID");
            }
            copy.put(id, journal);
        });
        return copy;
    }

    private static Map<UUID, AttachmentClaimJournal> copyAttachmentClaimJournals(Map<UUID, AttachmentClaimJournal> source) {
        Map<UUID, AttachmentClaimJournal> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((id, journal) -> {
            if (id == null || journal == null) {
                return;
            }
            if (!id.equals(journal.journalId())) {
                throw new IllegalArgumentException("Attachment-claim journal map key does not match journal ID");
            }
            copy.put(id, journal);
        });
        return copy;
    }

    /**
     * Returns a mutable LinkedHashMap in the source's iteration order, and a null source yields an
     * empty map. For example, key K mapped to a message whose mailId is K is kept, while key K
     * mapped to a message with mailId J throws.
     */
    private static Map<UUID, MailMessage> copyMessages(Map<UUID, MailMessage> source) {
        Map<UUID, MailMessage> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((id, message) -> {
            if (id == null || message == null) {
                return;
            }
            if (!id.equals(message.mailId())) {
                throw new IllegalArgumentException("Message map key does not match mail ID");
            }
            copy.put(id, message);
        });
        return copy;
    }

    /**
     * Same rules as copyMessages, keyed on attachmentId.
     */
    private static Map<UUID, MailAttachment> copyAttachments(Map<UUID, MailAttachment> source) {
        Map<UUID, MailAttachment> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((id, attachment) -> {
            if (id == null || attachment == null) {
                return;
            }
            if (!id.equals(attachment.attachmentId())) {
                throw new IllegalArgumentException("Attachment map key does not match attachment ID");
            }
            copy.put(id, attachment);
        });
        return copy;
    }

    /**
     * Checks the message-attachment link in both directions and throws IllegalArgumentException on
     * the first break; both maps must be non-null. It is public and static, so it can be run on
     * raw maps before a snapshot is built.
     */
    public static void validateRelationships(
            Map<UUID, MailMessage> messages,
            Map<UUID, MailAttachment> attachments
    ) {
        Objects.requireNonNull(messages, "messages");
        Objects.requireNonNull(attachments, "attachments");
        // Forward pass: every attachment ID a message lists must exist and carry the same mail and
        // recipient IDs. For example, message M for recipient R that lists A passes only if
        // attachment A exists with mail M and recipient R.
        for (final MailMessage message : messages.values()) {
            for (final UUID attachmentId : message.attachmentIds()) {
                final MailAttachment attachment = attachments.get(attachmentId);
                if (attachment == null) {
                    throw new IllegalArgumentException(
                            "Mail " + message.mailId() + " references missing attachment " + attachmentId
                    );
                }
                if (!message.mailId().equals(attachment.mailId())) {
                    throw new IllegalArgumentException("Attachment " + attachmentId + " belongs to a different mail");
                }
                if (!message.recipientId().equals(attachment.recipientId())) {
                    throw new IllegalArgumentException("Attachment " + attachmentId + " has a different recipient");
                }
            }
        }
        // Reverse pass: every attachment needs a parent message with the same recipient that also
        // lists it. So an attachment B with mail M that M does not list is rejected as
        // unreferenced, even though the forward pass accepted M.
        for (final MailAttachment attachment : attachments.values()) {
            final MailMessage message = messages.get(attachment.mailId());
            if (message == null) {
                throw new IllegalArgumentException("Attachment " + attachment.attachmentId() + " has no parent mail");
            }
            if (!message.recipientId().equals(attachment.recipientId())) {
                throw new IllegalArgumentException("Attachment " + attachment.attachmentId() + " recipient mismatch");
            }
            if (!message.attachmentIds().contains(attachment.attachmentId())) {
                throw new IllegalArgumentException(
                        "Attachment " + attachment.attachmentId() + " is not referenced by its parent mail"
                );
            }
        }
    }

    /**
     * Each claim journal must point at an existing attachment with the same mail ID, recipient ID
     * and attachment type. Messages are not consulted here, because validateRelationships has
     * already tied every attachment to its message.
     */
    private static void validateClaimRelationships(
            Map<UUID, MailAttachment> attachments,
            Map<UUID, AttachmentClaimJournal> claimJournals
    ) {
        for (final AttachmentClaimJournal journal : claimJournals.values()) {
            final MailAttachment attachment = attachments.get(journal.attachmentId());
            if (attachment == null) {
                throw new IllegalArgumentException(
                        "Attachment-claim journal " + journal.journalId() + " references missing attachment "
                                + journal.attachmentId()
                );
            }
            if (!attachment.mailId().equals(journal.mailId())) {
                throw new IllegalArgumentException("Attachment-claim journal mail ID mismatch");
            }
            if (!attachment.recipientId().equals(journal.recipientId())) {
                throw new IllegalArgumentException("Attachment-claim journal recipient mismatch");
            }
            if (attachment.type() != journal.attachmentType()) {
                throw new IllegalArgumentException("Attachment-claim journal type mismatch");
            }
        }
    }
}
