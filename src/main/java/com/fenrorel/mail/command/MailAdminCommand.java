/*
 * Runs an admin command with subcommands (status, mailbox, mail, attachment, the three journals,
 * recovery, expire, resolve, cleanup) that reads mail state through the inspection service and
 * starts repairs through three optional maintenance services. onCommand checks the inspect
 * permission and then hands each subcommand to its own private handler. Handlers that change state
 * also check the maintain permission and report when their service was built as null. Every line
 * of output goes through one messenger consumer as a single-coloured text component. Recovery
 * decisions and maintenance runs are also written to the server logger.
 */
package com.fenrorel.mail.command;

import com.fenrorel.mail.admin.MailAdminInspectionService;
import com.fenrorel.mail.admin.MailExpiryMaintenanceService;
import com.fenrorel.mail.admin.MailJournalCleanupService;
import com.fenrorel.mail.admin.MailOperatorRecoveryService;
import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailRecoveryRecord;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.item.ItemSendJournal;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Runtime admin inspection command.
 */
public final class MailAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Every subcommand and all tab completion require this permission. The maintain permission
     * below is an extra gate checked inside expire, cleanup and resolve, so those actions need
     * both.
     */
    public static final String INSPECT_PERMISSION = "dratariamail.admin.inspect";
    public static final String MAINTAIN_PERMISSION = "dratariamail.admin.maintain";

    /**
     * Number of quarantine records shown per page of the recovery listing; for example, 12 records
     * make 3 pages of 5, 5 and 2.
     */
    private static final int RECOVERY_PAGE_SIZE = 5;
    /**
     * Maximum number of mail ids listed by the mailbox view; any remaining ids are summarised as a
     * count.
     */
    private static final int MAILBOX_ID_PREVIEW = 10;

    /**
     * This is the only required service. The three services below may be null, and each handler
     * that uses one checks for that and reports the feature as not available.
     */
    private final MailAdminInspectionService inspection;
    private final MailExpiryMaintenanceService expiryMaintenance;
    private final MailOperatorRecoveryService operatorRecovery;
    private final MailJournalCleanupService journalCleanup;
    private final Server server;
    /**
     * Receives every line this command prints. The public constructors bind it to
     * CommandSender::sendMessage, while the package-private ones accept any consumer so output can
     * be redirected.
     */
    private final BiConsumer<CommandSender, Component> messenger;

    /**
     * Each public overload chains to the full constructor, passing null for any service it omits,
     * which turns off the matching subcommand.
     */
    public MailAdminCommand(
            MailAdminInspectionService inspection,
            Server server) {
        this(inspection, null, null, null, server, CommandSender::sendMessage);
    }

    public MailAdminCommand(
            MailAdminInspectionService inspection,
            MailExpiryMaintenanceService expiryMaintenance,
            Server server) {
        this(inspection, expiryMaintenance, null, null, server, CommandSender::sendMessage);
    }

    public MailAdminCommand(
            MailAdminInspectionService inspection,
            MailExpiryMaintenanceService expiryMaintenance,
            MailOperatorRecoveryService operatorRecovery,
            Server server) {
        this(inspection, expiryMaintenance, operatorRecovery, null, server, CommandSender::sendMessage);
    }

    public MailAdminCommand(
            MailAdminInspectionService inspection,
            MailExpiryMaintenanceService expiryMaintenance,
            MailOperatorRecoveryService operatorRecovery,
            MailJournalCleanupService journalCleanup,
            Server server) {
        this(inspection, expiryMaintenance, operatorRecovery, journalCleanup, server, CommandSender::sendMessage);
    }

    /**
     * These package-private overloads mirror the public ones but take a caller-supplied messenger
     * instead of sending straight to the sender.
     */
    MailAdminCommand(
            MailAdminInspectionService inspection,
            Server server,
            BiConsumer<CommandSender, Component> messenger) {
        this(inspection, null, null, null, server, messenger);
    }

    MailAdminCommand(
            MailAdminInspectionService inspection,
            MailExpiryMaintenanceService expiryMaintenance,
            Server server,
            BiConsumer<CommandSender, Component> messenger) {
        this(inspection, expiryMaintenance, null, null, server, messenger);
    }

    MailAdminCommand(
            MailAdminInspectionService inspection,
            MailExpiryMaintenanceService expiryMaintenance,
            MailOperatorRecoveryService operatorRecovery,
            Server server,
            BiConsumer<CommandSender, Component> messenger) {
        this(inspection, expiryMaintenance, operatorRecovery, null, server, messenger);
    }

    MailAdminCommand(
            MailAdminInspectionService inspection,
            MailExpiryMaintenanceService expiryMaintenance,
            MailOperatorRecoveryService operatorRecovery,
            MailJournalCleanupService journalCleanup,
            Server server,
            BiConsumer<CommandSender, Component> messenger) {
        // The inspection service, server and messenger fail fast with a NullPointerException
        // naming the parameter. The three maintenance services are stored as given, and null is
        // allowed for them.
        this.inspection = Objects.requireNonNull(inspection, "inspection");
        this.expiryMaintenance = expiryMaintenance;
        this.operatorRecovery = operatorRecovery;
        this.journalCleanup = journalCleanup;
        this.server = Objects.requireNonNull(server, "server");
        this.messenger = Objects.requireNonNull(messenger, "messenger");
    }

    /**
     * Always returns true, so the server never prints its own usage text. An unknown subcommand
     * shows the help listing instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(INSPECT_PERMISSION)) {
            send(sender, "You do not have permission to inspect Drataria Mail.", NamedTextColor.RED);
            return true;
        }
        // Having no arguments and the word "status" both lead to the summary. This check runs
        // before the switch, which is why "status" has no case there.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            status(sender);
            return true;
        }
        // Lower-casing with Locale.ROOT keeps subcommand matching independent of the server's
        // default locale. An unmatched word falls through to help.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "mailbox" -> mailbox(sender, args);
            case "mail" -> mail(sender, args);
            case "attachment" -> attachment(sender, args);
            case "itemjournal" -> itemJournal(sender, args);
            case "currencyjournal" -> currencyJournal(sender, args);
            case "claimjournal" -> claimJournal(sender, args);
            case "recovery" -> recovery(sender, args);
            case "expire" -> expire(sender);
            case "resolve" -> resolve(sender, args);
            case "cleanup" -> cleanup(sender);
            default -> help(sender);
        }
        return true;
    }

    /**
     * Suggests subcommand names for the first argument, and, only for holders of the maintain
     * permission, the resolve type and outcome slots. The first-argument list includes the
     * maintenance subcommands whatever the sender's permissions. The UUID slot and the note get no
     * suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(INSPECT_PERMISSION)) {
            return List.of();
        }
        // Filters by prefix; for example, "re" yields recovery and resolve, and an empty prefix
        // yields all eleven names.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return List.of("status", "mailbox", "mail", "attachment", "itemjournal",
                    "currencyjournal", "claimjournal", "recovery", "expire", "resolve", "cleanup").stream()
                    .filter(value -> value.startsWith(prefix))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("resolve")
                && sender.hasPermission(MAINTAIN_PERMISSION)) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return List.of("item", "currency", "claim").stream()
                    .filter(value -> value.startsWith(prefix))
                    .toList();
        }
        // Index 3 is the outcome slot because index 2 holds the journal UUID.
        if (args.length == 4 && args[0].equalsIgnoreCase("resolve")
                && sender.hasPermission(MAINTAIN_PERMISSION)) {
            String prefix = args[3].toLowerCase(Locale.ROOT);
            return List.of("applied", "not-applied").stream()
                    .filter(value -> value.startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    /**
     * Prints one summary block. The attachment, journal and quarantine lines turn yellow when
     * their recovery or quarantine counts are above zero, which draws attention to items needing
     * an operator.
     */
    private void status(CommandSender sender) {
        MailAdminInspectionService.StatusSummary status = inspection.status();
        header(sender, "Drataria Mail — Admin Status");
        send(sender, "Messages: " + status.totalMessages() + " total, "
                + status.activeMessages() + " active, " + status.unreadMessages()
                + " unread, " + status.pastExpiryActiveMessages() + " past expiry", NamedTextColor.GRAY);
        send(sender, "Attachments: " + status.totalAttachments() + " total, "
                + status.availableAttachments() + " available, "
                + status.claimedAttachments() + " claimed, "
                + status.recoveryAttachments() + " recovery",
                status.recoveryAttachments() > 0 ? NamedTextColor.YELLOW : NamedTextColor.GRAY);
        journalLine(sender, "Item sends", status.itemSendJournals());
        journalLine(sender, "Currency sends", status.currencySendJournals());
        journalLine(sender, "Claims", status.claimJournals());
        send(sender, "Quarantined records: " + status.quarantinedRecords(),
                status.quarantinedRecords() > 0 ? NamedTextColor.YELLOW : NamedTextColor.GRAY);
        send(sender, "Protected active deliveries: " + status.protectedActiveMessages()
                + " (per-recipient capacity " + status.protectedCapacityPerRecipient() + ")",
                NamedTextColor.GRAY);
    }

    /**
     * Accepts either a UUID or a player name. An unresolvable name and a known player with no
     * stored mail produce different messages.
     */
    private void mailbox(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/mailadmin mailbox <player|uuid>");
            return;
        }
        UUID recipientId = resolvePlayerId(args[1]);
        if (recipientId == null) {
            send(sender, "Player could not be resolved.", NamedTextColor.RED);
            return;
        }
        var mailbox = inspection.mailbox(recipientId);
        if (mailbox.isEmpty()) {
            send(sender, "No persisted mail exists for " + recipientId + ".", NamedTextColor.YELLOW);
            return;
        }
        var view = mailbox.orElseThrow();
        header(sender, "Mailbox " + recipientId);
        send(sender, "Messages: " + view.totalMessages() + " total, "
                + view.activeMessages() + " active, " + view.unreadMessages()
                + " unread, " + view.pastExpiryActiveMessages() + " past expiry", NamedTextColor.GRAY);
        send(sender, "Attachments: " + view.attachmentCount()
                + " • protected active: " + view.protectedActiveMessages()
                + "/" + view.protectedCapacity(), NamedTextColor.GRAY);
        // Lists at most MAILBOX_ID_PREVIEW ids in the order the view returns them; for example, 14
        // ids print 10 lines followed by "...and 4 more mail record(s).".
        List<UUID> ids = view.mailIds();
        int limit = Math.min(MAILBOX_ID_PREVIEW, ids.size());
        for (int index = 0; index < limit; index++) {
            send(sender, "Mail ID: " + ids.get(index), NamedTextColor.DARK_GRAY);
        }
        if (ids.size() > limit) {
            send(sender, "...and " + (ids.size() - limit) + " more mail record(s).",
                    NamedTextColor.DARK_GRAY);
        }
    }

    /**
     * Looks up one message by UUID and prints its header fields and each attachment's id, type and
     * claim state.
     */
    private void mail(CommandSender sender, String[] args) {
        UUID mailId = uuidArg(sender, args, 1, "mail");
        if (mailId == null) {
            return;
        }
        Optional<MailAdminInspectionService.MailInspection> result = inspection.mail(mailId);
        if (result.isEmpty()) {
            notFound(sender, "Mail", mailId);
            return;
        }
        var view = result.orElseThrow();
        MailMessage message = view.message();
        header(sender, "Mail " + mailId);
        send(sender, "Recipient: " + message.recipientId(), NamedTextColor.GRAY);
        send(sender, "Sender: " + message.sender().displayName()
                + " [" + message.sender().type() + "]", NamedTextColor.GRAY);
        send(sender, "Subject: " + message.subject(), NamedTextColor.WHITE);
        send(sender, "State: " + message.status()
                        + " • read=" + message.read()
                        + " • created=" + message.createdAt(),
                NamedTextColor.GRAY);
        // The expiry line is printed only when the message has an expiry time.
        if (message.expiresAt() != null) {
            send(sender, "Expires: " + message.expiresAt(), NamedTextColor.GRAY);
        }
        send(sender, "Attachments: " + view.attachments().size(), NamedTextColor.GRAY);
        // Attachments whose claim state is RECOVERY_REQUIRED are highlighted in yellow so they
        // stand out in the list.
        for (MailAttachment attachment : view.attachments()) {
            send(sender, " - " + attachment.attachmentId() + " "
                            + attachment.type() + " "
                            + attachment.claimState(),
                    attachment.claimState() == AttachmentClaimState.RECOVERY_REQUIRED
                            ? NamedTextColor.YELLOW : NamedTextColor.DARK_GRAY);
        }
    }

    /**
     * Prints the fields every attachment shares, then type-specific details for item and currency
     * attachments. Any other subtype gets only the shared lines.
     */
    private void attachment(CommandSender sender, String[] args) {
        UUID attachmentId = uuidArg(sender, args, 1, "attachment");
        if (attachmentId == null) {
            return;
        }
        Optional<MailAttachment> result = inspection.attachment(attachmentId);
        if (result.isEmpty()) {
            notFound(sender, "Attachment", attachmentId);
            return;
        }
        MailAttachment attachment = result.orElseThrow();
        header(sender, "Attachment " + attachmentId);
        send(sender, "Mail: " + attachment.mailId()
                + " • recipient: " + attachment.recipientId(), NamedTextColor.GRAY);
        send(sender, "Type: " + attachment.type()
                        + " • state: " + attachment.claimState(),
                attachment.claimState() == AttachmentClaimState.RECOVERY_REQUIRED
                        ? NamedTextColor.YELLOW : NamedTextColor.GRAY);
        if (attachment instanceof ItemAttachment item) {
            org.bukkit.inventory.ItemStack stored = item.item();
            // Shows the material key's value without its namespace, together with the stack
            // amount.
            send(sender, "Item: " + stored.getType().getKey().value()
                    + " x" + stored.getAmount(), NamedTextColor.WHITE);
        } else if (attachment instanceof CurrencyAttachment currency) {
            send(sender, "Currency: " + currency.amount() + " "
                    + currency.currencyId(), NamedTextColor.WHITE);
        }
        // Only a null note is skipped here, so a blank note is still printed. The recoveryNote
        // helper used by the journal views also skips blank notes.
        if (attachment.recoveryNote() != null) {
            send(sender, "Recovery note: " + attachment.recoveryNote(), NamedTextColor.RED);
        }
    }

    /**
     * Item send journal view. A journal in RECOVERY_REQUIRED is shown in red, unlike the yellow
     * used for attachments. The selections entry shows only a count.
     */
    private void itemJournal(CommandSender sender, String[] args) {
        UUID journalId = uuidArg(sender, args, 1, "item journal");
        if (journalId == null) {
            return;
        }
        Optional<ItemSendJournal> result = inspection.itemJournal(journalId);
        if (result.isEmpty()) {
            notFound(sender, "Item journal", journalId);
            return;
        }
        ItemSendJournal journal = result.orElseThrow();
        header(sender, "Item Send Journal " + journalId);
        send(sender, "State: " + journal.state()
                        + " • sender: " + journal.senderId()
                        + " • recipient: " + journal.recipientId(),
                journal.state() == ItemSendJournal.State.RECOVERY_REQUIRED
                        ? NamedTextColor.RED : NamedTextColor.GRAY);
        send(sender, "Mail: " + journal.mailId()
                        + " • selections: " + journal.selections().size()
                        + " • updated: " + journal.updatedAt(),
                NamedTextColor.GRAY);
        recoveryNote(sender, journal.recoveryNote());
    }

    /**
     * Currency send journal view. It follows the same layout as the item journal but shows the
     * amount, currency and linked attachment instead of a selection count.
     */
    private void currencyJournal(CommandSender sender, String[] args) {
        UUID journalId = uuidArg(sender, args, 1, "currency journal");
        if (journalId == null) {
            return;
        }
        Optional<CurrencySendJournal> result = inspection.currencyJournal(journalId);
        if (result.isEmpty()) {
            notFound(sender, "Currency journal", journalId);
            return;
        }
        CurrencySendJournal journal = result.orElseThrow();
        header(sender, "Currency Send Journal " + journalId);
        send(sender, "State: " + journal.state()
                        + " • sender: " + journal.senderId()
                        + " • recipient: " + journal.recipientId(),
                journal.state() == CurrencySendJournal.State.RECOVERY_REQUIRED
                        ? NamedTextColor.RED : NamedTextColor.GRAY);
        send(sender, "Amount: " + journal.amount() + " " + journal.currencyId()
                        + " • mail: " + journal.mailId()
                        + " • attachment: " + journal.attachmentId(),
                NamedTextColor.GRAY);
        recoveryNote(sender, journal.recoveryNote());
    }

    /**
     * Claim journal view, which shows the attachment type and the ids of the linked mail and
     * attachment.
     */
    private void claimJournal(CommandSender sender, String[] args) {
        UUID journalId = uuidArg(sender, args, 1, "claim journal");
        if (journalId == null) {
            return;
        }
        Optional<AttachmentClaimJournal> result = inspection.claimJournal(journalId);
        if (result.isEmpty()) {
            notFound(sender, "Claim journal", journalId);
            return;
        }
        AttachmentClaimJournal journal = result.orElseThrow();
        header(sender, "Claim Journal " + journalId);
        send(sender, "State: " + journal.state()
                        + " • type: " + journal.attachmentType()
                        + " • recipient: " + journal.recipientId(),
                journal.state() == AttachmentClaimJournal.State.RECOVERY_REQUIRED
                        ? NamedTextColor.RED : NamedTextColor.GRAY);
        send(sender, "Mail: " + journal.mailId()
                        + " • attachment: " + journal.attachmentId()
                        + " • updated: " + journal.updatedAt(),
                NamedTextColor.GRAY);
        recoveryNote(sender, journal.recoveryNote());
    }

    /**
     * Pages through the quarantine records from the inspection service, fetching the full list on
     * each call.
     */
    private void recovery(CommandSender sender, String[] args) {
        List<MailRecoveryRecord> records = inspection.recoveryRecords();
        // Ceiling division with a floor of 1, so an empty list still reports page 1/1. For
        // example, 12 records give (12 + 4) / 5 = 3 pages.
        int totalPages = Math.max(1, (records.size() + RECOVERY_PAGE_SIZE - 1)
                / RECOVERY_PAGE_SIZE);
        int requested = pageArg(args, 1);
        // Clamps the requested page into 1..totalPages; with 12 records, a request for page 7
        // shows page 3.
        int page = Math.max(1, Math.min(requested, totalPages));
        header(sender, "Quarantine " + page + "/" + totalPages);
        if (records.isEmpty()) {
            send(sender, "No quarantined records.", NamedTextColor.GRAY);
            return;
        }
        // For page 3 of 12 records, start is 10 and end is min(12, 15) = 12, so the last two
        // records are printed.
        int start = (page - 1) * RECOVERY_PAGE_SIZE;
        int end = Math.min(records.size(), start + RECOVERY_PAGE_SIZE);
        for (int index = start; index < end; index++) {
            MailRecoveryRecord record = records.get(index);
            send(sender, record.kind() + " " + record.sourceKey()
                            + " • " + record.reason(),
                    NamedTextColor.YELLOW);
        }
    }

    /**
     * Checks run in a fixed order: maintain permission, service presence, argument count, journal
     * UUID, outcome word, non-blank note, and finally the type. The argument layout is resolve
     * <type> <uuid> <outcome> <note...>, so at least five tokens are needed.
     */
    private void resolve(CommandSender sender, String[] args) {
        if (!sender.hasPermission(MAINTAIN_PERMISSION)) {
            send(sender, "You do not have permission to resolve Drataria Mail recovery incidents.",
                    NamedTextColor.RED);
            return;
        }
        if (operatorRecovery == null) {
            send(sender, "Operator recovery is not available.", NamedTextColor.RED);
            return;
        }
        if (args.length < 5) {
            usage(sender, "/mailadmin resolve <item|currency|claim> <uuid> "
                    + "<applied|not-applied> <audit note...>");
            return;
        }
        String type = args[1].toLowerCase(Locale.ROOT);
        UUID journalId;
        try {
            journalId = UUID.fromString(args[2]);
        } catch (IllegalArgumentException exception) {
            send(sender, "Invalid recovery journal UUID.", NamedTextColor.RED);
            return;
        }
        MailOperatorRecoveryService.Outcome outcome;
        // The outcome word is matched without regard to case and maps to whether the side effect
        // was applied.
        if (args[3].equalsIgnoreCase("applied")) {
            outcome = MailOperatorRecoveryService.Outcome.SIDE_EFFECT_APPLIED;
        } else if (args[3].equalsIgnoreCase("not-applied")) {
            outcome = MailOperatorRecoveryService.Outcome.SIDE_EFFECT_NOT_APPLIED;
        } else {
            send(sender, "Outcome must be applied or not-applied.", NamedTextColor.RED);
            return;
        }
        // Joins every token after the outcome with single spaces; for example, "resolve item
        // <uuid> applied refunded by hand" gives the note "refunded by hand".
        String auditNote = String.join(" ", Arrays.copyOfRange(args, 4, args.length)).trim();
        if (auditNote.isBlank()) {
            send(sender, "A non-blank operator audit note is required.", NamedTextColor.RED);
            return;
        }
        // An unknown type yields null, so no service method is called; the null is reported as a
        // type error just below.
        MailOperatorRecoveryService.RecoveryResult result = switch (type) {
            case "item" -> operatorRecovery.resolveItemSend(journalId, outcome, auditNote);
            case "currency" -> operatorRecovery.resolveCurrencySend(journalId, outcome, auditNote);
            case "claim" -> operatorRecovery.resolveClaim(journalId, outcome, auditNote);
            default -> null;
        };
        if (result == null) {
            send(sender, "Recovery type must be item, currency, or claim.", NamedTextColor.RED);
            return;
        }
        // Green means the service resolved the journal and red means it did not. The warning log
        // line is written either way and records the sender, type, journal, typed outcome, service
        // status and the note with its line breaks removed.
        send(sender, result.message(), result.resolved() ? NamedTextColor.GREEN : NamedTextColor.RED);
        server.getLogger().warning("[DratariaMail] Recovery decision by "
                + sender.getName() + ": type=" + type + ", journal=" + journalId
                + ", outcome=" + args[3].toLowerCase(Locale.ROOT)
                + ", result=" + result.status()
                + ", note=" + sanitizeLogText(auditNote));
    }

    /**
     * Removes completed journals of all three kinds in one service call, then reports the removal
     * counts to the sender and at info level in the log.
     */
    private void cleanup(CommandSender sender) {
        if (!sender.hasPermission(MAINTAIN_PERMISSION)) {
            send(sender, "You do not have permission to run Drataria Mail maintenance.",
                    NamedTextColor.RED);
            return;
        }
        if (journalCleanup == null) {
            send(sender, "Journal cleanup is not available.", NamedTextColor.RED);
            return;
        }
        MailJournalCleanupService.CleanupSummary summary = journalCleanup.cleanupCompleted();
        send(sender, "Journal cleanup completed: " + summary.itemSendRemoved()
                + " item-send, " + summary.currencySendRemoved()
                + " currency-send, and " + summary.claimRemoved()
                + " claim journal(s) removed.", NamedTextColor.GREEN);
        server.getLogger().info("[DratariaMail] Journal cleanup by "
                + sender.getName() + ": item-send=" + summary.itemSendRemoved()
                + ", currency-send=" + summary.currencySendRemoved()
                + ", claim=" + summary.claimRemoved());
    }

    /**
     * Runs one expiry pass, then reports the expired and unchanged counts to the sender and in the
     * log.
     */
    private void expire(CommandSender sender) {
        if (!sender.hasPermission(MAINTAIN_PERMISSION)) {
            send(sender, "You do not have permission to run Drataria Mail maintenance.", NamedTextColor.RED);
            return;
        }
        if (expiryMaintenance == null) {
            send(sender, "Expiry maintenance is not available.", NamedTextColor.RED);
            return;
        }
        MailExpiryMaintenanceService.MaintenanceSummary summary = expiryMaintenance.expireDueMail();
        send(sender, "Expiry maintenance completed: " + summary.expired() + " mail record(s) expired; "
                + summary.unchanged() + " unchanged.", NamedTextColor.GREEN);
        server.getLogger().info("[DratariaMail] Expiry maintenance by " + sender.getName() + ": expired=" + summary.expired() + ", unchanged=" + summary.unchanged());
    }

    /**
     * Replaces CR and LF with spaces so that an operator's note cannot split one log entry across
     * several lines.
     */
    private static String sanitizeLogText(String value) {
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Tries UUID syntax first, and only when parsing fails treats the text as a player name. Null
     * means the text could not be resolved.
     */
    private UUID resolvePlayerId(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            // Only the server's cache is asked, so an unknown name never waits on a remote profile
            // lookup. Requiring the player to be online or to have played before keeps an unknown
            // name from resolving to an id with no history.
            var player = server.getOfflinePlayerIfCached(raw);
            // Because && binds tighter than ||, this reads as: not cached, or neither online now
            // nor seen before.
            if (player == null || !player.isOnline() && !player.hasPlayedBefore()) {
                return null;
            }
            return player.getUniqueId();
        }
    }

    /**
     * On a missing or malformed argument, sends its own error message and returns null, so callers
     * only need to return.
     */
    private UUID uuidArg(CommandSender sender, String[] args, int index, String label) {
        if (args.length <= index) {
            send(sender, "Missing " + label + " UUID.", NamedTextColor.RED);
            return null;
        }
        try {
            return UUID.fromString(args[index]);
        } catch (IllegalArgumentException exception) {
            send(sender, "Invalid " + label + " UUID.", NamedTextColor.RED);
            return null;
        }
    }

    /**
     * Returns the page number to show. A missing argument, a non-numeric value, or any number
     * below 1 gives 1; for example, "0", "-3" and "abc" all yield 1. The upper limit is applied by
     * the caller.
     */
    private static int pageArg(String[] args, int index) {
        if (args.length <= index) {
            return 1;
        }
        try {
            return Math.max(1, Integer.parseInt(args[index]));
        } catch (NumberFormatException exception) {
            return 1;
        }
    }

    /**
     * Prints one journal kind's counts by state on one line, in yellow whenever any journal of
     * that kind needs recovery.
     */
    private void journalLine(
            CommandSender sender,
            String label,
            MailAdminInspectionService.JournalCounts counts) {
        send(sender, label + ": " + counts.total() + " total, "
                        + counts.active() + " active, "
                        + counts.recoveryRequired() + " recovery, "
                        + counts.completed() + " complete, "
                        + counts.aborted() + " aborted",
                counts.recoveryRequired() > 0 ? NamedTextColor.YELLOW : NamedTextColor.GRAY);
    }

    /**
     * Skips both null and blank notes, so journals without a note print no empty line.
     */
    private void recoveryNote(CommandSender sender, String recoveryNote) {
        if (recoveryNote != null && !recoveryNote.isBlank()) {
            send(sender, "Recovery note: " + recoveryNote, NamedTextColor.RED);
        }
    }

    private void notFound(CommandSender sender, String type, UUID id) {
        send(sender, type + " not found: " + id, NamedTextColor.YELLOW);
    }

    /**
     * The expire, cleanup and resolve lines are listed only for senders who also hold the maintain
     * permission.
     */
    private void help(CommandSender sender) {
        header(sender, "Drataria Mail Admin");
        send(sender, "/mailadmin status", NamedTextColor.YELLOW);
        send(sender, "/mailadmin mailbox <player|uuid>", NamedTextColor.YELLOW);
        send(sender, "/mailadmin mail <uuid>", NamedTextColor.YELLOW);
        send(sender, "/mailadmin attachment <uuid>", NamedTextColor.YELLOW);
        send(sender, "/mailadmin itemjournal <uuid>", NamedTextColor.YELLOW);
        send(sender, "/mailadmin currencyjournal <uuid>", NamedTextColor.YELLOW);
        send(sender, "/mailadmin claimjournal <uuid>", NamedTextColor.YELLOW);
        send(sender, "/mailadmin recovery [page]", NamedTextColor.YELLOW);
        if (sender.hasPermission(MAINTAIN_PERMISSION)) {
            send(sender, "/mailadmin expire", NamedTextColor.YELLOW);
            send(sender, "/mailadmin cleanup", NamedTextColor.YELLOW);
            send(sender, "/mailadmin resolve <item|currency|claim> <uuid> "
                    + "<applied|not-applied> <audit note...>", NamedTextColor.YELLOW);
        }
    }

    private void usage(CommandSender sender, String usage) {
        send(sender, "Usage: " + usage, NamedTextColor.YELLOW);
    }

    private void header(CommandSender sender, String text) {
        send(sender, text, NamedTextColor.GOLD);
    }

    /**
     * Every handler prints through here, so replacing the messenger redirects all of this
     * command's output.
     */
    private void send(CommandSender sender, String text, NamedTextColor color) {
        messenger.accept(sender, Component.text(text, color));
    }
}
