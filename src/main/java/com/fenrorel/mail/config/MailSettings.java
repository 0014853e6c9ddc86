/*
 * Holds the mail plugin's configuration as an immutable record, built either from a configuration
 * section through load or directly through a constructor. The compact constructor checks the
 * ranges, normalizes the currency id and copies the blocked material set, so an existing instance
 * already satisfies those rules. A bad value surfaces as an IllegalArgumentException whose message
 * names the configuration key.
 */
package com.fenrorel.mail.config;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public record MailSettings(
    int playerMailboxCapacity,
    int protectedMailboxCapacity,
    int maxSubjectLength,
    int maxBodyLength,
    int playerSendCooldownSeconds,
    boolean allowSelfSend,
    int maxItemAttachmentsPerMail,
    String currencyId,
    double minCurrencyAttachmentAmount,
    double maxCurrencyAttachmentAmount,
    boolean allowShulkerBoxes,
    boolean allowCustomItems,
    Set<Material> blockedMaterials,
    boolean expiryEnabled,
    int expiryDays,
    int backupRetention,
    int completedJournalRetentionDays
) {
    /**
     * For callers without a journal retention value; it delegates with 30 days, the same default
     * load uses when the key is absent.
     */
    public MailSettings(
        int playerMailboxCapacity,
        int protectedMailboxCapacity,
        int maxSubjectLength,
        int maxBodyLength,
        int playerSendCooldownSeconds,
        boolean allowSelfSend,
        int maxItemAttachmentsPerMail,
        String currencyId,
        double minCurrencyAttachmentAmount,
        double maxCurrencyAttachmentAmount,
        boolean allowShulkerBoxes,
        boolean allowCustomItems,
        Set<Material> blockedMaterials,
        boolean expiryEnabled,
        int expiryDays,
        int backupRetention
    ) {
        this(
            playerMailboxCapacity,
            protectedMailboxCapacity,
            maxSubjectLength,
            maxBodyLength,
            playerSendCooldownSeconds,
            allowSelfSend,
            maxItemAttachmentsPerMail,
            currencyId,
            minCurrencyAttachmentAmount,
            maxCurrencyAttachmentAmount,
            allowShulkerBoxes,
            allowCustomItems,
            blockedMaterials,
            expiryEnabled,
            expiryDays,
            backupRetention,
            30
        );
    }

    /**
     * Runs for both constructors because the shorter one delegates here; parameters reassigned in
     * this body become the stored field values.
     */
    public MailSettings {
        if (playerMailboxCapacity < 1) throw new IllegalArgumentException("mailbox.player-capacity must be at least 1");
        if (protectedMailboxCapacity < 1) throw new IllegalArgumentException("mailbox.protected-capacity must be at least 1");
        if (maxSubjectLength < 1) throw new IllegalArgumentException("content.max-subject-length must be at least 1");
        if (maxBodyLength < 1) throw new IllegalArgumentException("content.max-body-length must be at least 1");
        if (playerSendCooldownSeconds < 0) throw new IllegalArgumentException("sending.player-cooldown-seconds cannot be negative");
        // Both bounds are inclusive, so 1 and 27 pass while 0 or 28 are rejected.
        if (maxItemAttachmentsPerMail < 1 || maxItemAttachmentsPerMail > 27) {
            throw new IllegalArgumentException("sending.max-item-attachments-per-mail must be between 1 and 27");
        }
        // Trimmed and lowercased with the root locale so the result does not depend on the
        // server's locale, turning " Coins " into "coins"; null throws a NullPointerException
        // rather than an IllegalArgumentException.
        currencyId = Objects.requireNonNull(currencyId, "currencyId").trim().toLowerCase(Locale.ROOT);
        // A blank id is rejected after trimming, so load fails when the currency key is missing,
        // since it then supplies an empty default.
        if (currencyId.isEmpty()) throw new IllegalArgumentException("currency.currency-id cannot be blank");
        // isFinite rejects NaN and both infinities; the minimum must be above zero, and the
        // maximum may equal it, so 1.0 and 1.0 pass while a maximum of 0.5 against a minimum of
        // 1.0 fails.
        if (!Double.isFinite(minCurrencyAttachmentAmount) || minCurrencyAttachmentAmount <= 0.0D) {
            throw new IllegalArgumentException("currency.min-attachment-amount must be a finite value greater than 0");
        }
        if (!Double.isFinite(maxCurrencyAttachmentAmount) || maxCurrencyAttachmentAmount < minCurrencyAttachmentAmount) {
            throw new IllegalArgumentException("currency.max-attachment-amount must be finite and at least the minimum");
        }
        // Set.copyOf makes an unmodifiable copy, so later changes to the caller's set have no
        // effect, and a null element throws.
        blockedMaterials = Set.copyOf(Objects.requireNonNull(blockedMaterials, "blockedMaterials"));

        if (expiryEnabled && expiryDays < 1) {
            throw new IllegalArgumentException("expiry.days must be at least 1 when expiry is enabled");
        }
        // Expiry days must be at least 1 even when expiry is disabled; when expiry is enabled, the
        // check above reports the error with its own message first.
        if (expiryDays < 1) throw new IllegalArgumentException("expiry.days must be at least 1");
        // Zero backups is accepted; only negative values fail.
        if (backupRetention < 0) throw new IllegalArgumentException("persistence.backup-retention cannot be negative");
        if (completedJournalRetentionDays < 1) {
            throw new IllegalArgumentException("maintenance.completed-journal-retention-days must be at least 1");
        }
    }

    /**
     * Blocked material names are matched in list order, and the first unknown name throws with the
     * raw text; the LinkedHashSet drops duplicates. Missing numeric keys read as 0 and missing
     * booleans as false, so absent capacity or length keys fail validation in the constructor.
     */
    public static MailSettings load(ConfigurationSection config) {
        Objects.requireNonNull(config, "config");
        Set<Material> blocked = new LinkedHashSet<>();
        for (String raw : config.getStringList("items.blocked-materials")) {
            Material material = Material.matchMaterial(raw);
            if (material == null) {
                throw new IllegalArgumentException("items.blocked-materials contains unknown material: " + raw);
            }
            blocked.add(material);
        }
        return new MailSettings(
            config.getInt("mailbox.player-capacity"),
            config.getInt("mailbox.protected-capacity"),
            config.getInt("content.max-subject-length"),
            config.getInt("content.max-body-length"),
            config.getInt("sending.player-cooldown-seconds"),
            config.getBoolean("sending.allow-self-send"),
            config.getInt("sending.max-item-attachments-per-mail"),
            config.getString("currency.currency-id", ""),
            config.getDouble("currency.min-attachment-amount"),
            config.getDouble("currency.max-attachment-amount"),
            config.getBoolean("items.allow-shulker-boxes"),
            config.getBoolean("items.allow-custom-items"),
            blocked,
            config.getBoolean("expiry.enabled"),
            config.getInt("expiry.days"),
            config.getInt("persistence.backup-retention"),
            config.getInt("maintenance.completed-journal-retention-days", 30)
        );
    }
}
