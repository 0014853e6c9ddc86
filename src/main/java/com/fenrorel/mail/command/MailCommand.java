/*
 * Runs the player-facing mail command: the first argument picks inbox listing, reading, single or
 * bulk attachment claiming, or deletion, and tab completion offers those subcommand names. Each
 * handler parses its arguments, calls one of three injected services, and turns the returned
 * result into colored chat lines. Inbox and read output carry click events that re-run this
 * command with a page number, mail ID or attachment ID, so players can move around by clicking.
 * Console senders and players without the use permission are refused before any routing, and the
 * only state kept is the injected services and the optional inbox opener.
 */
package com.fenrorel.mail.command;

import com.fenrorel.mail.claim.AttachmentClaimAllResult;
import com.fenrorel.mail.claim.AttachmentClaimAllService;
import com.fenrorel.mail.claim.AttachmentClaimResult;
import com.fenrorel.mail.claim.AttachmentClaimService;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.mailbox.MailboxDetail;
import com.fenrorel.mail.mailbox.MailboxMutationResult;
import com.fenrorel.mail.mailbox.MailboxPage;
import com.fenrorel.mail.mailbox.MailboxService;
import com.fenrorel.mail.mailbox.MailboxSummary;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class MailCommand implements CommandExecutor, TabCompleter {
    /**
     * Checked in both onCommand and onTabComplete, so players without it get neither the command
     * nor suggestions.
     */
    public static final String USE_PERMISSION = "dratariamail.use";

    /**
     * Passed as the page size to mailboxService.inbox, so each text inbox page lists at most this
     * many entries.
     */
    private static final int TEXT_PAGE_SIZE = 8;

    private final MailboxService mailboxService;
    private final AttachmentClaimService claimService;
    private final AttachmentClaimAllService claimAllService;
    /**
     * Optional; when null, a bare /mail falls back to the text inbox at page 1.
     */
    private final Consumer<Player> defaultInboxOpener;

    public MailCommand(
            MailboxService mailboxService,
            AttachmentClaimService claimService,
            AttachmentClaimAllService claimAllService
    ) {
        // Passes a null opener, so this instance always shows the text inbox for a bare command.
        this(mailboxService, claimService, claimAllService, null);
    }

    public MailCommand(
            MailboxService mailboxService,
            AttachmentClaimService claimService,
            AttachmentClaimAllService claimAllService,
            Consumer<Player> defaultInboxOpener
    ) {
        this.mailboxService = Objects.requireNonNull(mailboxService, "mailboxService");
        this.claimService = Objects.requireNonNull(claimService, "claimService");
        this.claimAllService = Objects.requireNonNull(claimAllService, "claimAllService");
        // Deliberately not null-checked, because null selects the text inbox fallback in
        // onCommand.
        this.defaultInboxOpener = defaultInboxOpener;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get a plain string message, and returning true stops Bukkit from printing
        // the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Drataria Mail player commands must be used in-game.");
            return true;
        }
        if (!player.hasPermission(USE_PERMISSION)) {
            player.sendMessage(Component.text("You do not have permission to use Drataria Mail.", NamedTextColor.RED));
            return true;
        }
        if (args.length == 0) {
            if (defaultInboxOpener != null) {
                defaultInboxOpener.accept(player);
            } else {
                showInbox(player, 1);
            }
            return true;
        }

        // Lowercasing with Locale.ROOT makes "INBOX" and "Inbox" match the same case whatever the
        // server locale is; every branch yields true, so unknown subcommands show the help list
        // rather than the usage text.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "inbox" -> {
                showInbox(player, parsePage(args));
                yield true;
            }
            case "read" -> {
                handleRead(player, args);
                yield true;
            }
            case "claim" -> {
                handleClaim(player, args);
                yield true;
            }
            case "claimall" -> {
                handleClaimAll(player);
                yield true;
            }
            case "delete" -> {
                handleDelete(player, args);
                yield true;
            }
            default -> {
                sendHelp(player);
                yield true;
            }
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses the same gate as onCommand, so no suggestions appear for senders who could not run
        // the command.
        if (!(sender instanceof Player) || !sender.hasPermission(USE_PERMISSION)) {
            return List.of();
        }
        // Only the first argument is completed; for example "cl" yields claim and claimall, while
        // mail and attachment IDs get no suggestions.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return List.of("inbox", "read", "claim", "claimall", "delete").stream()
                    .filter(value -> value.startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    private void showInbox(Player player, int page) {
        MailboxPage inbox;
        // A RuntimeException from the service becomes a red chat message instead of escaping from
        // the command handler.
        try {
            inbox = mailboxService.inbox(player.getUniqueId(), page, TEXT_PAGE_SIZE);
        } catch (RuntimeException exception) {
            player.sendMessage(Component.text("Your mailbox could not be opened safely.", NamedTextColor.RED));
            return;
        }
        // The header uses the page number reported by the returned page, not the number that was
        // requested.
        player.sendMessage(Component.text(
                "Drataria Mail — Inbox " + inbox.page() + "/" + inbox.totalPages()
                        + " • " + inbox.unreadCount() + " unread",
                NamedTextColor.GOLD
        ));
        if (inbox.entries().isEmpty()) {
            player.sendMessage(Component.text("Your inbox is empty.", NamedTextColor.GRAY));
            return;
        }
        for (MailboxSummary entry : inbox.entries()) {
            String state = entry.read() ? "READ" : "UNREAD";
            NamedTextColor color = entry.read() ? NamedTextColor.GRAY : NamedTextColor.YELLOW;
            // The suffix is left off for mail without attachments; with 1 of 3 still available it
            // reads "1/3 attachment(s) available".
            String attachments = entry.attachmentCount() == 0
                    ? ""
                    : " • " + entry.availableAttachmentCount() + "/" + entry.attachmentCount() + " attachment(s) available";
            String expiry = entry.pastExpiry() ? " • EXPIRED" : "";
            // The whole line is clickable and runs /mail read with this entry's ID, which
            // handleRead parses back as a UUID.
            Component line = Component.text("[" + state + "] " + entry.subject(), color)
                    .append(Component.text(" — " + entry.sender().displayName() + attachments + expiry, NamedTextColor.DARK_GRAY))
                    .clickEvent(ClickEvent.runCommand("/mail read " + entry.mailId()));
            player.sendMessage(line);
        }
        // Navigation links are built from the returned page number, so on page 3 they point to
        // pages 2 and 4.
        if (inbox.hasPreviousPage()) {
            player.sendMessage(Component.text("← Previous", NamedTextColor.AQUA)
                    .clickEvent(ClickEvent.runCommand("/mail inbox " + (inbox.page() - 1))));
        }
        if (inbox.hasNextPage()) {
            player.sendMessage(Component.text("Next →", NamedTextColor.AQUA)
                    .clickEvent(ClickEvent.runCommand("/mail inbox " + (inbox.page() + 1))));
        }
    }

    private void handleRead(Player player, String[] args) {
        // When null, parseUuidArg has already told the player what was wrong, so this method only
        // has to stop.
        UUID mailId = parseUuidArg(player, args, 1, "mail");
        if (mailId == null) {
            return;
        }
        Optional<MailboxDetail> detail;
        try {
            detail = mailboxService.detail(player.getUniqueId(), mailId);
        } catch (RuntimeException exception) {
            player.sendMessage(Component.text("That mail could not be loaded safely.", NamedTextColor.RED));
            return;
        }
        if (detail.isEmpty()) {
            player.sendMessage(Component.text("Mail not found.", NamedTextColor.RED));
            return;
        }

        // Cannot throw here, because the empty case returned above.
        MailboxDetail mail = detail.orElseThrow();
        // The mail is marked read once its detail has loaded, before any of its lines are sent.
        mailboxService.markRead(player.getUniqueId(), mailId);
        player.sendMessage(Component.text(mail.message().subject(), NamedTextColor.GOLD));
        player.sendMessage(Component.text("From: " + mail.message().sender().displayName(), NamedTextColor.GRAY));
        // A blank body is skipped so no empty chat line is sent.
        if (!mail.message().body().isBlank()) {
            player.sendMessage(Component.text(mail.message().body(), NamedTextColor.WHITE));
        }
        if (mail.pastExpiry()) {
            player.sendMessage(Component.text("This mail is past its expiry time.", NamedTextColor.RED));
        }
        // Each attachment gets its own line, and only available ones are clickable to claim.
        for (MailAttachment attachment : mail.attachments()) {
            player.sendMessage(attachmentLine(attachment));
        }
        // The delete link reuses the parsed mail ID, so clicking it runs handleDelete on this same
        // mail.
        player.sendMessage(Component.text("[Delete mail]", NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand("/mail delete " + mailId)));
    }

    private void handleClaim(Player player, String[] args) {
        UUID attachmentId = parseUuidArg(player, args, 1, "attachment");
        if (attachmentId == null) {
            return;
        }
        // The claim service reports every outcome through its result, and claimMessage turns that
        // into the player's text.
        AttachmentClaimResult result = claimService.claim(player.getUniqueId(), attachmentId);
        // Green for a successful claim, red only for recovery-required, and yellow for every other
        // outcome.
        NamedTextColor color = result.claimed()
                ? NamedTextColor.GREEN
                : result.status() == AttachmentClaimResult.Status.RECOVERY_REQUIRED
                        ? NamedTextColor.RED
                        : NamedTextColor.YELLOW;
        player.sendMessage(Component.text(claimMessage(result), color));
    }

    private void handleClaimAll(Player player) {
        AttachmentClaimAllResult result = claimAllService.claimAll(player.getUniqueId());
        // Both switches cover every status without a default, so adding a status constant means
        // updating both before the code compiles again.
        NamedTextColor color = switch (result.status()) {
            case COMPLETE -> NamedTextColor.GREEN;
            case PARTIAL, NO_AVAILABLE_ATTACHMENTS -> NamedTextColor.YELLOW;
            case FAILED -> NamedTextColor.RED;
        };
        String summary = switch (result.status()) {
            // COMPLETE and PARTIAL share the count summary, for example "Claim All: 2 claimed, 1
            // deferred, 0 rejected, 0 recovery required."
            case COMPLETE, PARTIAL -> "Claim All: " + result.claimedCount() + " claimed, "
                    + result.deferredCount() + " deferred, "
                    + result.rejectedCount() + " rejected, "
                    + result.recoveryRequiredCount() + " recovery required.";
            case NO_AVAILABLE_ATTACHMENTS -> "No available attachments to claim.";
            case FAILED -> "Claim All failed: " + result.message();
        };
        player.sendMessage(Component.text(summary, color));
    }

    private void handleDelete(Player player, String[] args) {
        UUID mailId = parseUuidArg(player, args, 1, "mail");
        if (mailId == null) {
            return;
        }
        MailboxMutationResult result = mailboxService.delete(player.getUniqueId(), mailId);
        // Success is green and other outcomes are yellow, except recovery-blocked and persistence
        // failures, which are raised to red below.
        NamedTextColor color = result.successful() ? NamedTextColor.GREEN : NamedTextColor.YELLOW;
        if (result.status() == MailboxMutationResult.Status.RECOVERY_BLOCKED
                || result.status() == MailboxMutationResult.Status.PERSISTENCE_FAILURE) {
            color = NamedTextColor.RED;
        }
        // The text shown comes from the service's result rather than being built here.
        player.sendMessage(Component.text(result.message(), color));
    }

    /**
     * Builds one chat line per attachment; item labels use the value part of the material key with
     * the stack size, so a stack of three diamonds reads "Item: diamond x3".
     */
    private static Component attachmentLine(MailAttachment attachment) {
        String label;
        if (attachment instanceof ItemAttachment item) {
            label = "Item: " + item.item().getType().getKey().value() + " x" + item.item().getAmount();
        } else if (attachment instanceof CurrencyAttachment currency) {
            label = "Currency: " + currency.amount() + " " + currency.currencyId();
        } else {
            label = "Attachment";
        }
        // The raw enum name of the claim state is shown to the player.
        String state = attachment.claimState().name();
        Component line = Component.text(label + " • " + state, NamedTextColor.AQUA);
        // Only attachments in the AVAILABLE state get a click that runs /mail claim with their ID.
        if (attachment.claimState() == AttachmentClaimState.AVAILABLE) {
            line = line.clickEvent(ClickEvent.runCommand("/mail claim " + attachment.attachmentId()));
        }
        return line;
    }

    /**
     * Maps each claim status to player text; ATTACHMENT_NOT_FOUND and NOT_OWNER share one message,
     * so the reply does not reveal whether an attachment exists under another owner.
     */
    private static String claimMessage(AttachmentClaimResult result) {
        return switch (result.status()) {
            case CLAIMED -> "Attachment claimed.";
            case NO_CAPACITY -> "Not enough inventory space. The attachment remains in Mail.";
            case RECIPIENT_OFFLINE -> "You must be online to claim this item attachment.";
            case CLAIM_IN_PROGRESS -> "That attachment already has a claim in progress.";
            case RECOVERY_REQUIRED -> "That attachment is in recovery and needs staff inspection.";
            case ALREADY_CLAIMED -> "That attachment was already claimed.";
            case CURRENCY_DEPOSIT_REJECTED -> "The economy provider rejected the deposit. Nothing was marked claimed.";
            case ITEM_INSERTION_REJECTED -> "The item could not be inserted. It remains unclaimed.";
            case UNSUPPORTED_CURRENCY -> "That currency is not supported by this server.";
            case ATTACHMENT_NOT_FOUND, NOT_OWNER -> "Attachment not found.";
            case PERSISTENCE_FAILURE -> "The claim could not be saved safely.";
        };
    }

    /**
     * Returns null after messaging the player, either when the argument at index is missing or
     * when it is not a valid UUID; callers stop as soon as they get null.
     */
    private static UUID parseUuidArg(Player player, String[] args, int index, String label) {
        if (args.length <= index) {
            player.sendMessage(Component.text("Missing " + label + " ID.", NamedTextColor.RED));
            return null;
        }
        try {
            return UUID.fromString(args[index]);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(Component.text("Invalid " + label + " ID.", NamedTextColor.RED));
            return null;
        }
    }

    /**
     * Defaults to 1 when the page argument is missing or not a number; values below 1 are raised
     * to 1, so "0" or "-4" become 1, and an overflowing value such as "99999999999" fails to parse
     * and also gives 1.
     */
    private static int parsePage(String[] args) {
        if (args.length < 2) {
            return 1;
        }
        try {
            return Math.max(1, Integer.parseInt(args[1]));
        } catch (NumberFormatException exception) {
            return 1;
        }
    }

    /**
     * Lists the same subcommands the switch in onCommand routes, and is shown whenever the first
     * argument matches none of them.
     */
    private static void sendHelp(Player player) {
        player.sendMessage(Component.text("Drataria Mail commands:", NamedTextColor.GOLD));
        player.sendMessage(Component.text("/mail inbox [page]", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/mail read <mail-id>", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/mail claim <attachment-id>", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/mail claimall", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/mail delete <mail-id>", NamedTextColor.YELLOW));
    }
}
