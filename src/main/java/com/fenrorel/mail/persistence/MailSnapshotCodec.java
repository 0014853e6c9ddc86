/*
 * Converts a mail snapshot to a YAML string and back, using Bukkit's YamlConfiguration. encode
 * writes messages, attachments, the three journal kinds and the recovery records under fixed
 * top-level keys. Each entry is keyed by its UUID, and recovery records are keyed by their
 * position. decode first checks the schema version and loads the recovery records already stored.
 * It then decodes each section; an entry that fails validation is appended to the shared recovery
 * list with its raw data instead of failing the load. Two reconciliation passes then drop and
 * record messages, attachments and claim journals whose cross-references disagree, and only after
 * that is the MailSnapshot built.
 */
package com.fenrorel.mail.persistence;

import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.SenderType;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.AttachmentType;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.item.ItemSendJournal;
import com.fenrorel.mail.send.item.ItemSendSelection;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Has no instance state, so one instance can encode and decode any number of snapshots, and calls
 * do not depend on each other.
 */
public final class MailSnapshotCodec {

    /**
     * Written into every encoded document. decode accepts any version from the minimum up to this
     * one, but it never branches on the value: every supported version is read by the same
     * field-by-field code.
     */
    public static final int CURRENT_SCHEMA_VERSION = 4;
    public static final int MIN_SUPPORTED_SCHEMA_VERSION = 1;

    /**
     * Optional values (sender id, source key, expiry, recovery notes, the recovery record ids) are
     * left out when null rather than written as null, and decode reads an absent key as null.
     * Timestamps use Instant.toString, which is the ISO-8601 form that parseInstant reads back
     * with Instant.parse.
     */
    public String encode(MailSnapshot snapshot) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", CURRENT_SCHEMA_VERSION);

        for (MailMessage message : snapshot.messages().values()) {
            // UUID strings contain hyphens but no dots, so each message becomes exactly one child
            // section under "messages", and decodeMessages recovers the id from that key.
            String base = "messages." + message.mailId();
            yaml.set(base + ".recipient-id", message.recipientId().toString());
            yaml.set(base + ".sender.type", message.sender().type().name());
            if (message.sender().senderId() != null) {
                yaml.set(base + ".sender.id", message.sender().senderId().toString());
            }
            yaml.set(base + ".sender.display-name", message.sender().displayName());
            if (message.sender().sourceKey() != null) {
                yaml.set(base + ".sender.source-key", message.sender().sourceKey());
            }
            yaml.set(base + ".subject", message.subject());
            yaml.set(base + ".body", message.body());
            yaml.set(base + ".created-at", message.createdAt().toString());
            yaml.set(base + ".updated-at", message.updatedAt().toString());
            yaml.set(base + ".read", message.read());
            yaml.set(base + ".status", message.status().name());
            if (message.expiresAt() != null) {
                yaml.set(base + ".expires-at", message.expiresAt().toString());
            }
            // Stored as a list of strings because decodeUuidList rejects any element that is not a
            // String.
            yaml.set(base + ".attachment-ids", message.attachmentIds().stream().map(UUID::toString).toList());
            // Read back by decodeStringMap, which requires every value to be a string and flattens
            // keys containing dots back to their full path.
            yaml.set(base + ".source-metadata", message.sourceMetadata());
        }

        for (MailAttachment attachment : snapshot.attachments().values()) {
            String base = "attachments." + attachment.attachmentId();
            yaml.set(base + ".type", attachment.type().name());
            yaml.set(base + ".mail-id", attachment.mailId().toString());
            yaml.set(base + ".recipient-id", attachment.recipientId().toString());
            yaml.set(base + ".claim-state", attachment.claimState().name());
            yaml.set(base + ".created-at", attachment.createdAt().toString());
            yaml.set(base + ".updated-at", attachment.updatedAt().toString());
            if (attachment.recoveryNote() != null) {
                yaml.set(base + ".recovery-note", attachment.recoveryNote());
            }

            // Only the item and currency implementations can be written. Any other subclass aborts
            // the whole encode with MailPersistenceException, so a partial document is never
            // returned.
            if (attachment instanceof ItemAttachment item) {
                // The ItemStack is stored as an object and left to Bukkit's configuration
                // serialization. readItem accepts it back as an ItemStack, a section or a plain
                // map.
                yaml.set(base + ".item", item.item());
            } else if (attachment instanceof CurrencyAttachment currency) {
                yaml.set(base + ".currency-id", currency.currencyId());
                yaml.set(base + ".amount", currency.amount());
            } else {
                throw new MailPersistenceException("Unsupported attachment implementation: " + attachment.getClass().getName());
            }
        }

        for (ItemSendJournal journal : snapshot.itemSendJournals().values()) {
            String base = "item-send-journals." + journal.journalId();
            yaml.set(base + ".sender-id", journal.senderId().toString());
            yaml.set(base + ".sender-display-name", journal.senderDisplayName());
            yaml.set(base + ".recipient-id", journal.recipientId().toString());
            yaml.set(base + ".subject", journal.subject());
            yaml.set(base + ".body", journal.body());
            yaml.set(base + ".mail-id", journal.mailId().toString());
            yaml.set(base + ".attachment-ids", journal.attachmentIds().stream().map(UUID::toString).toList());
            if (journal.expiresAt() != null) {
                yaml.set(base + ".expires-at", journal.expiresAt().toString());
            }
            yaml.set(base + ".state", journal.state().name());
            yaml.set(base + ".created-at", journal.createdAt().toString());
            yaml.set(base + ".updated-at", journal.updatedAt().toString());
            if (journal.recoveryNote() != null) {
                yaml.set(base + ".recovery-note", journal.recoveryNote());
            }
            // Selections are written under the numeric keys 0..n-1 in list order.
            // decodeItemSendSelections requires exactly that run and sorts by the parsed number,
            // because section keys come back as strings.
            for (int index = 0; index < journal.selections().size(); index++) {
                ItemSendSelection selection = journal.selections().get(index);
                String selectionBase = base + ".selections." + index;
                yaml.set(selectionBase + ".slot", selection.slot());
                yaml.set(selectionBase + ".item", selection.item());
            }
        }

        for (CurrencySendJournal journal : snapshot.currencySendJournals().values()) {
            String base = "currency-send-journals." + journal.journalId();
            yaml.set(base + ".sender-id", journal.senderId().toString());
            yaml.set(base + ".sender-display-name", journal.senderDisplayName());
            yaml.set(base + ".recipient-id", journal.recipientId().toString());
            yaml.set(base + ".subject", journal.subject());
            yaml.set(base + ".body", journal.body());
            yaml.set(base + ".currency-id", journal.currencyId());
            yaml.set(base + ".amount", journal.amount());
            yaml.set(base + ".mail-id", journal.mailId().toString());
            // A currency send has exactly one attachment id, while an item send stores a list of
            // them.
            yaml.set(base + ".attachment-id", journal.attachmentId().toString());
            if (journal.expiresAt() != null) {
                yaml.set(base + ".expires-at", journal.expiresAt().toString());
            }
            yaml.set(base + ".state", journal.state().name());
            yaml.set(base + ".created-at", journal.createdAt().toString());
            yaml.set(base + ".updated-at", journal.updatedAt().toString());
            if (journal.recoveryNote() != null) {
                yaml.set(base + ".recovery-note", journal.recoveryNote());
            }
        }

        for (AttachmentClaimJournal journal : snapshot.attachmentClaimJournals().values()) {
            String base = "attachment-claim-journals." + journal.journalId();
            yaml.set(base + ".attachment-id", journal.attachmentId().toString());
            yaml.set(base + ".mail-id", journal.mailId().toString());
            yaml.set(base + ".recipient-id", journal.recipientId().toString());
            yaml.set(base + ".attachment-type", journal.attachmentType().name());
            yaml.set(base + ".state", journal.state().name());
            yaml.set(base + ".created-at", journal.createdAt().toString());
            yaml.set(base + ".updated-at", journal.updatedAt().toString());
            if (journal.recoveryNote() != null) {
                yaml.set(base + ".recovery-note", journal.recoveryNote());
            }
        }

        // Recovery records have no id of their own, so they are keyed by position: three records
        // become recovery.entries.0, .1 and .2. decodeExistingRecovery reads them back key by key.
        int index = 0;
        for (MailRecoveryRecord record : snapshot.recovery()) {
            String base = "recovery.entries." + index++;
            yaml.set(base + ".kind", record.kind().name());
            yaml.set(base + ".source-key", record.sourceKey());
            if (record.mailId() != null) {
                yaml.set(base + ".mail-id", record.mailId().toString());
            }
            if (record.recipientId() != null) {
                yaml.set(base + ".recipient-id", record.recipientId().toString());
            }
            if (record.attachmentId() != null) {
                yaml.set(base + ".attachment-id", record.attachmentId().toString());
            }
            yaml.set(base + ".reason", record.reason());
            yaml.set(base + ".timestamp", record.timestamp().toString());
            // For quarantined entries this map holds the content captured at decode time, so
            // saving again keeps that data in the file.
            yaml.set(base + ".raw", record.rawData());
        }
        return yaml.saveToString();
    }

    /**
     * Document-wide problems throw MailPersistenceException: invalid YAML, a bad schema version, a
     * top-level root that is not a section, or a malformed stored recovery entry. A single bad
     * message, attachment or journal is moved to the recovery list instead.
     */
    public MailSnapshot decode(String yamlContent) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(yamlContent);
        } catch (InvalidConfigurationException exception) {
            throw new MailPersistenceException("Drataria Mail state is not valid YAML", exception);
        }

        int schemaVersion = requireSchemaVersion(yaml);
        // With the constants as shown, any int from 1 to 4 passes; 0 or 5 fails the whole load.
        if (schemaVersion < MIN_SUPPORTED_SCHEMA_VERSION || schemaVersion > CURRENT_SCHEMA_VERSION) {
            throw new MailPersistenceException(
                "Unsupported Drataria Mail schema version "
                    + schemaVersion
                    + "; supported range is "
                    + MIN_SUPPORTED_SCHEMA_VERSION
                    + "-"
                    + CURRENT_SCHEMA_VERSION
            );
        }

        // Copied into a mutable list because every decoder and both reconcilers append to it.
        // Stored records come first, so records added during this load follow them.
        List<MailRecoveryRecord> recovery = new ArrayList<>(decodeExistingRecovery(yaml));
        Map<UUID, MailMessage> messages = decodeMessages(yaml, recovery);
        Map<UUID, MailAttachment> attachments = decodeAttachments(yaml, recovery);
        Map<UUID, ItemSendJournal> itemSendJournals = decodeItemSendJournals(yaml, recovery);
        Map<UUID, CurrencySendJournal> currencySendJournals = decodeCurrencySendJournals(yaml, recovery);
        Map<UUID, AttachmentClaimJournal> attachmentClaimJournals = decodeAttachmentClaimJournals(yaml, recovery);
        // Runs only after every map is filled, because relationships are checked across maps. The
        // message and attachment pass must come before the claim-journal pass, since claim
        // journals are checked against the attachment map after quarantined attachments have been
        // removed.
        reconcileRelationships(messages, attachments, recovery);
        reconcileClaimJournalRelationships(attachments, attachmentClaimJournals, recovery);

        // The constructor may still reject the assembled maps. Its IllegalArgumentException is
        // wrapped so callers see only MailPersistenceException for a failed load.
        try {
            return new MailSnapshot(
                messages,
                attachments,
                recovery,
                itemSendJournals,
                currencySendJournals,
                attachmentClaimJournals
            );
        } catch (IllegalArgumentException exception) {
            throw new MailPersistenceException("Drataria Mail snapshot relationships are invalid after quarantine", exception);
        }
    }

    private static int requireSchemaVersion(YamlConfiguration yaml) {
        // isInt demands a real integer value, so a missing key, a quoted "4" or a 4.0 all fail the
        // load.
        if (!yaml.isInt("schema-version")) {
            throw new MailPersistenceException("Drataria Mail state is missing a valid schema-version");
        }
        return yaml.getInt("schema-version");
    }

    /**
     * Absent roots are handled differently from malformed ones: a missing "messages" key gives an
     * empty map, but a non-section value is fatal. The raw content is captured before any parsing,
     * so even an entry that is not a section keeps its data in the recovery record.
     */
    private Map<UUID, MailMessage> decodeMessages(YamlConfiguration yaml, List<MailRecoveryRecord> recovery) {
        Map<UUID, MailMessage> result = new LinkedHashMap<>();
        Object rawRoot = yaml.get("messages");
        if (rawRoot == null) {
            return result;
        }
        ConfigurationSection root = yaml.getConfigurationSection("messages");
        if (root == null) {
            throw new MailPersistenceException("Drataria Mail 'messages' root is not a section");
        }
        for (String rawId : root.getKeys(false)) {
            Object raw = root.get(rawId);
            Map<String, Object> rawMap = rawToMap(raw);
            ConfigurationSection messageSection = root.getConfigurationSection(rawId);
            // The ids are parsed outside the try so the recovery record can carry them when a
            // later check fails. parseUuid returns null instead of throwing.
            UUID mailId = parseUuid(rawId);
            UUID recipientId = messageSection == null ? null : parseUuid(messageSection.getString("recipient-id"));
            // Any RuntimeException inside the try quarantines only this entry, including one
            // thrown by the MailMessage constructor, and the loop goes on with the next key.
            try {
                if (messageSection == null) {
                    throw new IllegalArgumentException("message entry is not a section");
                }
                if (mailId == null) {
                    throw new IllegalArgumentException("invalid mail UUID");
                }
                if (recipientId == null) {
                    throw new IllegalArgumentException("missing or invalid recipient UUID");
                }
                SenderIdentity sender = decodeSender(messageSection);
                String subject = requiredString(messageSection, "subject");
                // Only a missing body is rejected, so an empty or blank body is accepted, whereas
                // requiredString rejects a blank subject.
                String body = messageSection.getString("body");
                if (body == null) {
                    throw new IllegalArgumentException("missing body");
                }
                Instant createdAt = parseInstant(requiredString(messageSection, "created-at"), "created-at");
                Instant updatedAt = parseInstant(requiredString(messageSection, "updated-at"), "updated-at");
                // isBoolean needs an actual boolean value; the string "true" is rejected.
                if (!messageSection.isBoolean("read")) {
                    throw new IllegalArgumentException("missing or invalid read state");
                }
                MailStatus status = enumValue(MailStatus.class, requiredString(messageSection, "status"), "status");
                // An absent expiry yields null. A present but unparsable one quarantines the
                // entry.
                Instant expiresAt = optionalInstant(messageSection.getString("expires-at"), "expires-at");
                // A missing attachment-ids list decodes as an empty list, which is a message
                // without attachments.
                List<UUID> attachmentIds = decodeUuidList(messageSection, "attachment-ids");
                Map<String, String> metadata = decodeStringMap(messageSection, "source-metadata");
                result.put(mailId, new MailMessage(
                    mailId,
                    recipientId,
                    sender,
                    subject,
                    body,
                    createdAt,
                    updatedAt,
                    messageSection.getBoolean("read"),
                    status,
                    expiresAt,
                    attachmentIds,
                    metadata
                ));
            } catch (RuntimeException exception) {
                recovery.add(MailRecoveryRecord.message(
                    rawId,
                    mailId,
                    recipientId,
                    safeReason(exception, "invalid mail message"),
                    rawMap
                ));
            }
        }
        return result;
    }

    /**
     * Follows the same absent-root, raw-capture and quarantine pattern as decodeMessages. The
     * concrete class is chosen by the stored type string.
     */
    private Map<UUID, MailAttachment> decodeAttachments(YamlConfiguration yaml, List<MailRecoveryRecord> recovery) {
        Map<UUID, MailAttachment> result = new LinkedHashMap<>();
        Object rawRoot = yaml.get("attachments");
        if (rawRoot == null) {
            return result;
        }
        ConfigurationSection root = yaml.getConfigurationSection("attachments");
        if (root == null) {
            throw new MailPersistenceException("Drataria Mail 'attachments' root is not a section");
        }
        for (String rawId : root.getKeys(false)) {
            Object raw = root.get(rawId);
            Map<String, Object> rawMap = rawToMap(raw);
            ConfigurationSection attachmentSection = root.getConfigurationSection(rawId);
            UUID attachmentId = parseUuid(rawId);
            UUID mailId = attachmentSection == null ? null : parseUuid(attachmentSection.getString("mail-id"));
            UUID recipientId = attachmentSection == null ? null : parseUuid(attachmentSection.getString("recipient-id"));
            try {
                if (attachmentSection == null) {
                    throw new IllegalArgumentException("attachment entry is not a section");
                }
                if (attachmentId == null) {
                    throw new IllegalArgumentException("invalid attachment UUID");
                }
                if (mailId == null) {
                    throw new IllegalArgumentException("missing or invalid mail UUID");
                }
                if (recipientId == null) {
                    throw new IllegalArgumentException("missing or invalid recipient UUID");
                }
                AttachmentType type = enumValue(AttachmentType.class, requiredString(attachmentSection, "type"), "type");
                AttachmentClaimState state = enumValue(AttachmentClaimState.class, requiredString(attachmentSection, "claim-state"), "claim-state");
                Instant createdAt = parseInstant(requiredString(attachmentSection, "created-at"), "created-at");
                Instant updatedAt = parseInstant(requiredString(attachmentSection, "updated-at"), "updated-at");
                // Trimmed, and a blank note becomes null, so the next encode leaves the key out.
                String recoveryNote = normalizeOptional(attachmentSection.getString("recovery-note"));
                // The subtype fields are read inside each case, so an ITEM entry never needs
                // currency keys and a CURRENCY entry never needs an item.
                MailAttachment attachment = switch (type) {
                    case ITEM -> new ItemAttachment(
                        attachmentId,
                        mailId,
                        recipientId,
                        readItem(attachmentSection, "item"),
                        state,
                        createdAt,
                        updatedAt,
                        recoveryNote
                    );
                    case CURRENCY -> new CurrencyAttachment(
                        attachmentId,
                        mailId,
                        recipientId,
                        requiredString(attachmentSection, "currency-id"),
                        requiredNumber(attachmentSection, "amount"),
                        state,
                        createdAt,
                        updatedAt,
                        recoveryNote
                    );
                };
                result.put(attachmentId, attachment);
            } catch (RuntimeException exception) {
                // Unlike message records, attachment records also carry the attachment id, which
                // may be null if the key did not parse.
                recovery.add(MailRecoveryRecord.attachment(
                    rawId,
                    mailId,
                    recipientId,
                    attachmentId,
                    safeReason(exception, "invalid mail attachment"),
                    rawMap
                ));
            }
        }
        return result;
    }

    /**
     * Same pattern as the other decoders. The "attachment-claim." prefix on the labels makes a
     * quarantine reason name the journal kind.
     */
    private Map<UUID, AttachmentClaimJournal> decodeAttachmentClaimJournals(
        YamlConfiguration yaml,
        List<MailRecoveryRecord> recovery
    ) {
        Map<UUID, AttachmentClaimJournal> result = new LinkedHashMap<>();
        Object rawRoot = yaml.get("attachment-claim-journals");
        if (rawRoot == null) {
            return result;
        }
        ConfigurationSection root = yaml.getConfigurationSection("attachment-claim-journals");
        if (root == null) {
            throw new MailPersistenceException("Drataria Mail 'attachment-claim-journals' root is not a section");
        }
        for (String rawId : root.getKeys(false)) {
            Object raw = root.get(rawId);
            Map<String, Object> rawMap = rawToMap(raw);
            ConfigurationSection journalSection = root.getConfigurationSection(rawId);
            UUID journalId = parseUuid(rawId);
            UUID attachmentId = journalSection == null ? null : parseUuid(journalSection.getString("attachment-id"));
            UUID mailId = journalSection == null ? null : parseUuid(journalSection.getString("mail-id"));
            UUID recipientId = journalSection == null ? null : parseUuid(journalSection.getString("recipient-id"));
            try {
                if (journalSection == null) {
                    throw new IllegalArgumentException("attachment-claim journal entry is not a section");
                }
                if (journalId == null) {
                    throw new IllegalArgumentException("invalid attachment-claim journal UUID");
                }
                if (attachmentId == null) {
                    throw new IllegalArgumentException("missing or invalid attachment UUID");
                }
                if (mailId == null) {
                    throw new IllegalArgumentException("missing or invalid mail UUID");
                }
                if (recipientId == null) {
                    throw new IllegalArgumentException("missing or invalid recipient UUID");
                }
                AttachmentType attachmentType = enumValue(
                    AttachmentType.class,
                    requiredString(journalSection, "attachment-type"),
                    "attachment-claim.attachment-type"
                );
                AttachmentClaimJournal.State state = enumValue(
                    AttachmentClaimJournal.State.class,
                    requiredString(journalSection, "state"),
                    "attachment-claim.state"
                );
                Instant createdAt = parseInstant(
                    requiredString(journalSection, "created-at"),
                    "attachment-claim.created-at"
                );
                Instant updatedAt = parseInstant(
                    requiredString(journalSection, "updated-at"),
                    "attachment-claim.updated-at"
                );
                String recoveryNote = normalizeOptional(journalSection.getString("recovery-note"));
                result.put(journalId, new AttachmentClaimJournal(
                    journalId,
                    attachmentId,
                    mailId,
                    recipientId,
                    attachmentType,
                    state,
                    createdAt,
                    updatedAt,
                    recoveryNote
                ));
            } catch (RuntimeException exception) {
                recovery.add(MailRecoveryRecord.attachmentClaimJournal(
                    rawId,
                    mailId,
                    recipientId,
                    attachmentId,
                    safeReason(exception, "invalid attachment-claim journal"),
                    rawMap
                ));
            }
        }
        return result;
    }

    /**
     * Same pattern as the other decoders. The mail and attachment ids are read before the try so a
     * failed journal is still recorded against them.
     */
    private Map<UUID, CurrencySendJournal> decodeCurrencySendJournals(
        YamlConfiguration yaml,
        List<MailRecoveryRecord> recovery
    ) {
        Map<UUID, CurrencySendJournal> result = new LinkedHashMap<>();
        Object rawRoot = yaml.get("currency-send-journals");
        if (rawRoot == null) {
            return result;
        }
        ConfigurationSection root = yaml.getConfigurationSection("currency-send-journals");
        if (root == null) {
            throw new MailPersistenceException("Drataria Mail 'currency-send-journals' root is not a section");
        }
        for (String rawId : root.getKeys(false)) {
            Object raw = root.get(rawId);
            Map<String, Object> rawMap = rawToMap(raw);
            ConfigurationSection journalSection = root.getConfigurationSection(rawId);
            UUID journalId = parseUuid(rawId);
            UUID mailId = journalSection == null ? null : parseUuid(journalSection.getString("mail-id"));
            UUID recipientId = journalSection == null ? null : parseUuid(journalSection.getString("recipient-id"));
            UUID attachmentId = journalSection == null ? null : parseUuid(journalSection.getString("attachment-id"));
            try {
                if (journalSection == null) {
                    throw new IllegalArgumentException("currency-send journal entry is not a section");
                }
                if (journalId == null) {
                    throw new IllegalArgumentException("invalid currency-send journal UUID");
                }
                // requiredString rejects a missing or blank sender id first; optionalUuid then
                // throws with the offending text in the reason.
                UUID senderId = optionalUuid(requiredString(journalSection, "sender-id"), "currency-send.sender-id");
                if (senderId == null) {
                    throw new IllegalArgumentException("missing sender UUID");
                }
                if (recipientId == null) {
                    throw new IllegalArgumentException("missing or invalid recipient UUID");
                }
                if (mailId == null) {
                    throw new IllegalArgumentException("missing or invalid future mail UUID");
                }
                if (attachmentId == null) {
                    throw new IllegalArgumentException("missing or invalid future attachment UUID");
                }
                String senderDisplayName = requiredString(journalSection, "sender-display-name");
                String subject = requiredString(journalSection, "subject");
                String body = journalSection.getString("body");
                if (body == null) {
                    throw new IllegalArgumentException("missing currency-send body");
                }
                String currencyId = requiredString(journalSection, "currency-id");
                // The amount must be a finite Number; a quoted amount such as "10" is rejected.
                double amount = requiredNumber(journalSection, "amount");
                Instant expiresAt = optionalInstant(
                    journalSection.getString("expires-at"),
                    "currency-send.expires-at"
                );
                CurrencySendJournal.State state = enumValue(
                    CurrencySendJournal.State.class,
                    requiredString(journalSection, "state"),
                    "currency-send.state"
                );
                Instant createdAt = parseInstant(
                    requiredString(journalSection, "created-at"),
                    "currency-send.created-at"
                );
                Instant updatedAt = parseInstant(
                    requiredString(journalSection, "updated-at"),
                    "currency-send.updated-at"
                );
                String recoveryNote = normalizeOptional(journalSection.getString("recovery-note"));
                result.put(journalId, new CurrencySendJournal(
                    journalId,
                    senderId,
                    senderDisplayName,
                    recipientId,
                    subject,
                    body,
                    currencyId,
                    amount,
                    mailId,
                    attachmentId,
                    expiresAt,
                    state,
                    createdAt,
                    updatedAt,
                    recoveryNote
                ));
            } catch (RuntimeException exception) {
                recovery.add(MailRecoveryRecord.currencySendJournal(
                    rawId,
                    mailId,
                    recipientId,
                    attachmentId,
                    safeReason(exception, "invalid currency-send journal"),
                    rawMap
                ));
            }
        }
        return result;
    }

    /**
     * Same pattern as the currency decoder, except that selections are required and non-empty,
     * while the attachment id list may be absent and then decodes as empty.
     */
    private Map<UUID, ItemSendJournal> decodeItemSendJournals(YamlConfiguration yaml, List<MailRecoveryRecord> recovery) {
        Map<UUID, ItemSendJournal> result = new LinkedHashMap<>();
        Object rawRoot = yaml.get("item-send-journals");
        if (rawRoot == null) {
            return result;
        }
        ConfigurationSection root = yaml.getConfigurationSection("item-send-journals");
        if (root == null) {
            throw new MailPersistenceException("Drataria Mail 'item-send-journals' root is not a section");
        }
        for (String rawId : root.getKeys(false)) {
            Object raw = root.get(rawId);
            Map<String, Object> rawMap = rawToMap(raw);
            ConfigurationSection journalSection = root.getConfigurationSection(rawId);
            UUID journalId = parseUuid(rawId);
            UUID mailId = journalSection == null ? null : parseUuid(journalSection.getString("mail-id"));
            UUID recipientId = journalSection == null ? null : parseUuid(journalSection.getString("recipient-id"));
            try {
                if (journalSection == null) {
                    throw new IllegalArgumentException("item-send journal entry is not a section");
                }
                if (journalId == null) {
                    throw new IllegalArgumentException("invalid item-send journal UUID");
                }
                UUID senderId = optionalUuid(requiredString(journalSection, "sender-id"), "item-send.sender-id");
                if (senderId == null) {
                    throw new IllegalArgumentException("missing sender UUID");
                }
                if (recipientId == null) {
                    throw new IllegalArgumentException("missing or invalid recipient UUID");
                }
                if (mailId == null) {
                    throw new IllegalArgumentException("missing or invalid future mail UUID");
                }
                String senderDisplayName = requiredString(journalSection, "sender-display-name");
                String subject = requiredString(journalSection, "subject");
                String body = journalSection.getString("body");
                if (body == null) {
                    throw new IllegalArgumentException("missing item-send body");
                }
                List<ItemSendSelection> selections = decodeItemSendSelections(journalSection);
                List<UUID> attachmentIds = decodeUuidList(journalSection, "attachment-ids");
                Instant expiresAt = optionalInstant(journalSection.getString("expires-at"), "item-send.expires-at");
                ItemSendJournal.State state = enumValue(
                    ItemSendJournal.State.class,
                    requiredString(journalSection, "state"),
                    "item-send.state"
                );
                Instant createdAt = parseInstant(requiredString(journalSection, "created-at"), "item-send.created-at");
                Instant updatedAt = parseInstant(requiredString(journalSection, "updated-at"), "item-send.updated-at");
                String recoveryNote = normalizeOptional(journalSection.getString("recovery-note"));
                result.put(journalId, new ItemSendJournal(
                    journalId,
                    senderId,
                    senderDisplayName,
                    recipientId,
                    subject,
                    body,
                    selections,
                    mailId,
                    attachmentIds,
                    expiresAt,
                    state,
                    createdAt,
                    updatedAt,
                    recoveryNote
                ));
            } catch (RuntimeException exception) {
                // This record carries no attachment id, because an item send can hold many of
                // them.
                recovery.add(MailRecoveryRecord.itemSendJournal(
                    rawId,
                    mailId,
                    recipientId,
                    safeReason(exception, "invalid item-send journal"),
                    rawMap
                ));
            }
        }
        return result;
    }

    /**
     * Rebuilds the ordered selection list from keys such as "0", "1", "2". Any malformed selection
     * throws, which quarantines the whole journal in the caller.
     */
    private List<ItemSendSelection> decodeItemSendSelections(ConfigurationSection journalSection) {
        Object rawSelections = journalSection.get("selections");
        if (rawSelections == null) {
            throw new IllegalArgumentException("missing item-send selections");
        }
        ConfigurationSection root = journalSection.getConfigurationSection("selections");
        if (root == null) {
            throw new IllegalArgumentException("item-send selections root is not a section");
        }
        // A TreeMap orders by numeric value, so key "10" sorts after "2", which string order would
        // not do.
        TreeMap<Integer, ItemSendSelection> ordered = new TreeMap<>();
        for (String key : root.getKeys(false)) {
            int index = parseNonNegativeInt(key, "item-send selection index");
            ConfigurationSection selectionSection = root.getConfigurationSection(key);
            if (selectionSection == null) {
                throw new IllegalArgumentException("item-send selection " + key + " is not a section");
            }
            // Accepts any integral Number, so 3.0 becomes slot 3 while 3.5 is rejected.
            int slot = requiredExactInt(selectionSection.get("slot"), "item-send selection slot");
            if (slot < 0) {
                throw new IllegalArgumentException("item-send selection slot cannot be negative");
            }
            ItemStack item = readItem(selectionSection, "item");
            ordered.put(index, new ItemSendSelection(slot, item));
        }
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("item-send selections cannot be empty");
        }
        // Checks that the sorted indexes are exactly 0..n-1. For keys 0, 1 and 3 the third
        // comparison expects 2, sees 3 and throws.
        int expected = 0;
        for (int actual : ordered.keySet()) {
            if (actual != expected++) {
                throw new IllegalArgumentException("item-send selection indexes must be contiguous from 0");
            }
        }
        return List.copyOf(ordered.values());
    }

    /**
     * Removes, and records, the messages whose attachment references fail, then the attachments
     * with no matching surviving parent. Because pass two uses the map already trimmed by pass
     * one, attachments of a quarantined message are quarantined too. Every surviving message then
     * references only surviving attachments that point back to it with the same recipient.
     */
    private void reconcileRelationships(
        Map<UUID, MailMessage> messages,
        Map<UUID, MailAttachment> attachments,
        List<MailRecoveryRecord> recovery
    ) {
        List<UUID> invalidMessages = new ArrayList<>();
        // Invalid ids are gathered first and removed after the loop, because removing from the
        // LinkedHashMap while iterating its values would throw ConcurrentModificationException.
        for (MailMessage message : messages.values()) {
            String reason = messageRelationshipError(message, attachments);
            if (reason != null) {
                invalidMessages.add(message.mailId());
                // The original YAML map is not available here, so the raw data is rebuilt from the
                // decoded object by messageRaw.
                recovery.add(MailRecoveryRecord.message(
                    message.mailId().toString(),
                    message.mailId(),
                    message.recipientId(),
                    reason,
                    messageRaw(message)
                ));
            }
        }
        invalidMessages.forEach(messages::remove);

        List<UUID> invalidAttachments = new ArrayList<>();
        for (MailAttachment attachment : attachments.values()) {
            // Example: attachment A names mail M, but M was quarantined above. get returns null,
            // and A is recorded as having no valid parent.
            MailMessage parent = messages.get(attachment.mailId());
            String reason = null;
            if (parent == null) {
                reason = "attachment has no valid parent mail";
            } else if (!parent.recipientId().equals(attachment.recipientId())) {
                reason = "attachment recipient does not match parent mail";
            } else if (!parent.attachmentIds().contains(attachment.attachmentId())) {
                reason = "attachment is not referenced by parent mail";
            }
            if (reason != null) {
                invalidAttachments.add(attachment.attachmentId());
                recovery.add(MailRecoveryRecord.attachment(
                    attachment.attachmentId().toString(),
                    attachment.mailId(),
                    attachment.recipientId(),
                    attachment.attachmentId(),
                    reason,
                    attachmentRaw(attachment)
                ));
            }
        }
        invalidAttachments.forEach(attachments::remove);
    }

    /**
     * Drops claim journals whose attachment is missing or disagrees on mail, recipient or type.
     * The checks run in that order and only the first failure becomes the reason.
     */
    private void reconcileClaimJournalRelationships(
        Map<UUID, MailAttachment> attachments,
        Map<UUID, AttachmentClaimJournal> claimJournals,
        List<MailRecoveryRecord> recovery
    ) {
        List<UUID> invalid = new ArrayList<>();
        for (AttachmentClaimJournal journal : claimJournals.values()) {
            MailAttachment attachment = attachments.get(journal.attachmentId());
            String reason = null;
            if (attachment == null) {
                reason = "claim journal references missing or quarantined attachment";
            } else if (!attachment.mailId().equals(journal.mailId())) {
                reason = "claim journal mail ID does not match attachment";
            } else if (!attachment.recipientId().equals(journal.recipientId())) {
                reason = "claim journal recipient does not match attachment";
            } else if (attachment.type() != journal.attachmentType()) {
                reason = "claim journal type does not match attachment";
            }
            if (reason != null) {
                invalid.add(journal.journalId());
                recovery.add(MailRecoveryRecord.attachmentClaimJournal(
                    journal.journalId().toString(),
                    journal.mailId(),
                    journal.recipientId(),
                    journal.attachmentId(),
                    reason,
                    Map.of(
                        "state",
                        journal.state().name(),
                        "attachment-type",
                        journal.attachmentType().name()
                    )
                ));
            }
        }
        invalid.forEach(claimJournals::remove);
    }

    /**
     * Returns the reason for the first failing reference, or null when all references hold. A
     * message with no attachment ids always passes.
     */
    private static String messageRelationshipError(MailMessage message, Map<UUID, MailAttachment> attachments) {
        for (UUID attachmentId : message.attachmentIds()) {
            MailAttachment attachment = attachments.get(attachmentId);
            if (attachment == null) {
                return "mail references missing or quarantined attachment " + attachmentId;
            }
            if (!message.mailId().equals(attachment.mailId())) {
                return "mail references attachment owned by a different mail";
            }
            if (!message.recipientId().equals(attachment.recipientId())) {
                return "mail references attachment with a different recipient";
            }
        }
        return null;
    }

    /**
     * The sender id is optional: absent gives null, while a malformed one throws. The source key
     * is trimmed, and blank becomes null.
     */
    private SenderIdentity decodeSender(ConfigurationSection message) {
        ConfigurationSection sender = message.getConfigurationSection("sender");
        if (sender == null) {
            throw new IllegalArgumentException("missing sender section");
        }
        SenderType type = enumValue(SenderType.class, requiredString(sender, "type"), "sender.type");
        UUID senderId = optionalUuid(sender.getString("id"), "sender.id");
        String displayName = requiredString(sender, "display-name");
        String sourceKey = normalizeOptional(sender.getString("source-key"));
        return new SenderIdentity(type, senderId, displayName, sourceKey);
    }

    /**
     * Unlike the other sections, a bad stored recovery entry is not quarantined: any failure,
     * including an entry that is not a section, aborts the load with MailPersistenceException.
     */
    private List<MailRecoveryRecord> decodeExistingRecovery(YamlConfiguration yaml) {
        Object rawRoot = yaml.get("recovery");
        if (rawRoot == null) {
            return List.of();
        }
        ConfigurationSection recovery = yaml.getConfigurationSection("recovery");
        if (recovery == null) {
            throw new MailPersistenceException("Drataria Mail recovery root is not a section");
        }
        Object rawEntries = recovery.get("entries");
        if (rawEntries == null) {
            return List.of();
        }
        ConfigurationSection entries = recovery.getConfigurationSection("entries");
        if (entries == null) {
            throw new MailPersistenceException("Drataria Mail recovery entries root is not a section");
        }
        List<MailRecoveryRecord> result = new ArrayList<>();
        for (String id : entries.getKeys(false)) {
            ConfigurationSection entry = entries.getConfigurationSection(id);
            if (entry == null) {
                throw new MailPersistenceException("Recovery entry " + id + " is not a section");
            }
            try {
                MailRecoveryRecord.Kind kind = enumValue(
                    MailRecoveryRecord.Kind.class,
                    requiredString(entry, "kind"),
                    "recovery.kind"
                );
                String sourceKey = requiredString(entry, "source-key");
                UUID mailId = optionalUuid(entry.getString("mail-id"), "recovery.mail-id");
                UUID recipientId = optionalUuid(entry.getString("recipient-id"), "recovery.recipient-id");
                UUID attachmentId = optionalUuid(entry.getString("attachment-id"), "recovery.attachment-id");
                String reason = requiredString(entry, "reason");
                Instant timestamp = parseInstant(requiredString(entry, "timestamp"), "recovery.timestamp");
                // rawToMap turns a missing raw key into an empty map and a lone scalar into a map
                // under "value".
                result.add(new MailRecoveryRecord(
                    kind,
                    sourceKey,
                    mailId,
                    recipientId,
                    attachmentId,
                    reason,
                    timestamp,
                    rawToMap(entry.get("raw"))
                ));
            } catch (RuntimeException exception) {
                throw new MailPersistenceException("Invalid recovery entry " + id, exception);
            }
        }
        return result;
    }

    /**
     * A missing key gives an empty list. A non-list value, a non-string element or an unparsable
     * UUID throws, naming the path in the message. The result is an immutable copy.
     */
    private static List<UUID> decodeUuidList(ConfigurationSection section, String path) {
        Object raw = section.get(path);
        if (raw == null) {
            return List.of();
        }
        if (!(raw instanceof List<?> values)) {
            throw new IllegalArgumentException(path + " must be a list");
        }
        List<UUID> result = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof String text)) {
                throw new IllegalArgumentException(path + " contains a non-string UUID");
            }
            UUID parsed = parseUuid(text);
            if (parsed == null) {
                throw new IllegalArgumentException(path + " contains invalid UUID: " + text);
            }
            result.add(parsed);
        }
        return List.copyOf(result);
    }

    /**
     * Accepts either a ConfigurationSection or a plain Map, since the loader may return either
     * form. Values must be strings, so numbers or booleans in metadata are rejected. A null key is
     * rejected. A key holding a dot is saved as a plain key but loads as nested sections, so the
     * section is read with its full paths and the sections between are skipped.
     */
    private static Map<String, String> decodeStringMap(ConfigurationSection section, String path) {
        Object raw = section.get(path);
        if (raw == null) {
            return Map.of();
        }
        Map<String, String> result = new LinkedHashMap<>();
        if (raw instanceof ConfigurationSection nested) {
            // Deep keys give full paths. A saved key "a.b" with value "x" reloads as section a
            // holding b, and is read back here as "a.b" -> "x".
            for (String key : nested.getKeys(true)) {
                Object value = nested.get(key);
                if (value instanceof ConfigurationSection) {
                    continue;
                }
                if (!(value instanceof String text)) {
                    throw new IllegalArgumentException(path + " values must be strings");
                }
                result.put(key, text);
            }
            return Map.copyOf(result);
        }
        if (raw instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (key == null || !(value instanceof String)) {
                    throw new IllegalArgumentException(path + " must contain string keys/values");
                }
                result.put(String.valueOf(key), (String) value);
            });
            return Map.copyOf(result);
        }
        throw new IllegalArgumentException(path + " must be a section");
    }

    /**
     * Returns a copy in every branch: the ItemStack is cloned, and the section or map forms are
     * deserialized into a new stack. The result cannot be air and must have a positive amount.
     */
    private static ItemStack readItem(ConfigurationSection section, String path) {
        Object raw = section.get(path);
        ItemStack item;
        if (raw instanceof ItemStack itemStack) {
            item = itemStack.clone();
        } else if (raw instanceof ConfigurationSection itemSection) {
            // rawToMap turns nested sections into plain maps first, which is the form
            // ItemStack.deserialize takes.
            item = ItemStack.deserialize(rawToMap(itemSection));
        } else if (raw instanceof Map<?, ?> map) {
            item = ItemStack.deserialize(stringKeyMap(map));
        } else {
            throw new IllegalArgumentException("missing or invalid item attachment");
        }
        if (item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("item attachment must contain a non-air stack");
        }
        return item;
    }

    /**
     * Compares the double value with the truncated int. 5_000_000_000L has intValue 705032704,
     * which differs, so it is rejected rather than wrapped. NaN and infinities fail the finiteness
     * test.
     */
    private static int requiredExactInt(Object raw, String label) {
        if (!(raw instanceof Number number)) {
            throw new IllegalArgumentException(label + " must be an integer");
        }
        double value = number.doubleValue();
        int integer = number.intValue();
        if (!Double.isFinite(value) || value != integer) {
            throw new IllegalArgumentException(label + " must be an integer");
        }
        return integer;
    }

    /**
     * "-1" is rejected as negative, and "abc" or "1.5" fail Integer.parseInt. Either way an
     * IllegalArgumentException reaches the caller.
     */
    private static int parseNonNegativeInt(String raw, String label) {
        try {
            int value = Integer.parseInt(raw);
            if (value < 0) {
                throw new IllegalArgumentException(label + " cannot be negative");
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(label + " must be an integer", exception);
        }
    }

    /**
     * Accepts any Number type and widens it to double. NaN and infinities are rejected.
     */
    private static double requiredNumber(ConfigurationSection section, String path) {
        Object raw = section.get(path);
        if (!(raw instanceof Number number)) {
            throw new IllegalArgumentException(path + " must be numeric");
        }
        double value = number.doubleValue();
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(path + " must be finite");
        }
        return value;
    }

    /**
     * Blank counts as missing, so "   " fails here. Callers that must allow empty text, such as
     * the body checks, read the key directly.
     */
    private static String requiredString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required string: " + path);
        }
        return value;
    }

    /**
     * Expects the ISO-8601 UTC form that Instant.toString writes. A parse failure is rethrown with
     * the field label, so the quarantine reason names the field.
     */
    private static Instant parseInstant(String value, String label) {
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException exception) {
            throw new IllegalArgumentException("Invalid timestamp for " + label, exception);
        }
    }

    private static Instant optionalInstant(String value, String label) {
        return value == null ? null : parseInstant(value, label);
    }

    /**
     * Distinguishes absent (null, allowed) from present but malformed (throws), which parseUuid
     * alone cannot do.
     */
    private static UUID optionalUuid(String value, String label) {
        if (value == null) {
            return null;
        }
        UUID parsed = parseUuid(value);
        if (parsed == null) {
            throw new IllegalArgumentException("Invalid UUID for " + label + ": " + value);
        }
        return parsed;
    }

    /**
     * Returns null for null, blank or malformed text instead of throwing, so each caller decides
     * whether a missing id is fatal. UUID.fromString accepts upper- or lower-case hex.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String raw, String label) {
        try {
            // Upper-casing with Locale.ROOT makes "item" match ITEM whatever the default locale,
            // since some locales upper-case "i" to a dotted capital.
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid " + label + ": " + raw, exception);
        }
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Gives the quarantine reason stored in the recovery record, using the fallback when the
     * exception has no usable message.
     */
    private static String safeReason(Throwable throwable, String fallback) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? fallback : message;
    }

    /**
     * Holds only the recipient, subject, body and attachment ids of a message quarantined by
     * reconciliation, enough to rebuild it by hand.
     */
    private static Map<String, Object> messageRaw(MailMessage message) {
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("recipient-id", message.recipientId().toString());
        raw.put("subject", message.subject());
        raw.put("body", message.body());
        raw.put("attachment-ids", message.attachmentIds().stream().map(UUID::toString).toList());
        return raw;
    }

    /**
     * Includes the subtype payload, the ItemStack or the currency id and amount, so the content of
     * a quarantined attachment is preserved.
     */
    private static Map<String, Object> attachmentRaw(MailAttachment attachment) {
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("type", attachment.type().name());
        raw.put("mail-id", attachment.mailId().toString());
        raw.put("recipient-id", attachment.recipientId().toString());
        if (attachment instanceof ItemAttachment item) {
            raw.put("item", item.item());
        } else if (attachment instanceof CurrencyAttachment currency) {
            raw.put("currency-id", currency.currencyId());
            raw.put("amount", currency.amount());
        }
        return raw;
    }

    /**
     * Converts a section tree into nested plain maps. ItemStacks are cloned so the record does not
     * share them with the loaded configuration. Any other non-null value becomes {value=...}: an
     * entry "abc: 5" gives {value=5}, and null gives an empty map.
     */
    private static Map<String, Object> rawToMap(Object raw) {
        if (raw instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                Object value = section.get(key);
                if (value instanceof ConfigurationSection nested) {
                    result.put(key, rawToMap(nested));
                } else if (value instanceof ItemStack item) {
                    result.put(key, item.clone());
                } else {
                    result.put(key, value);
                }
            }
            return result;
        }
        if (raw instanceof Map<?, ?> map) {
            return stringKeyMap(map);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (raw != null) {
            result.put("value", raw);
        }
        return result;
    }

    /**
     * Null keys are dropped without error, and other keys are turned into strings with
     * String.valueOf. Nested maps are converted recursively, but lists are copied as they are.
     */
    private static Map<String, Object> stringKeyMap(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> {
            if (key == null) {
                return;
            }
            if (value instanceof Map<?, ?> nested) {
                result.put(String.valueOf(key), stringKeyMap(nested));
            } else if (value instanceof ItemStack item) {
                result.put(String.valueOf(key), item.clone());
            } else {
                result.put(String.valueOf(key), value);
            }
        });
        return result;
    }
}
