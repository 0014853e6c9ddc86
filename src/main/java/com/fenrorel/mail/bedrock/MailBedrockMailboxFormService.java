/*
 * Builds Bedrock simple-form inbox and detail screens for a player's mail, turning each mailbox
 * entry, attachment and action into a button whose click goes through dispatch. Each shown form
 * activates a session in the registry, and a click only acts on the main thread while that session
 * is still active and the player is still online with dratariamail.use. The session is invalidated
 * before the action runs, and most actions end by reopening a screen, which activates a new
 * session. Closing a form, a failed send, the player quitting, or BedrockGUI being disabled
 * invalidates or clears sessions.
 */
package com.fenrorel.mail.bedrock;

import com.fenrorel.mail.claim.AttachmentClaimAllResult;
import com.fenrorel.mail.claim.AttachmentClaimAllService;
import com.fenrorel.mail.claim.AttachmentClaimResult;
import com.fenrorel.mail.claim.AttachmentClaimService;
import com.fenrorel.mail.compose.MailComposeMode;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.mailbox.MailboxDetail;
import com.fenrorel.mail.mailbox.MailboxMutationResult;
import com.fenrorel.mail.mailbox.MailboxPage;
import com.fenrorel.mail.mailbox.MailboxService;
import com.fenrorel.mail.mailbox.MailboxSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;

/** Optional BedrockGUI inbox/detail renderer. Bedrock-only by eligibility callback. */
public final class MailBedrockMailboxFormService implements Listener {
    /**
     * Number of mailbox entries asked for per inbox page; compose, claim-all and paging buttons
     * are added on top, so a form can carry more than eight buttons.
     */
    private static final int PAGE_SIZE = 8;
    private final MailboxService mailboxService;
    private final AttachmentClaimService claimService;
    private final AttachmentClaimAllService claimAllService;
    private final MailBedrockFormSessionRegistry sessions;
    private final Eligibility eligibility;
    private final FormSender formSender;
    private final MainThreadExecutor mainThreadExecutor;
    private final PlayerResolver playerResolver;
    /**
     * Stays null until setComposeHandler is called, and while it is null no compose buttons are
     * offered.
     */
    private BiConsumer<Player, MailComposeMode> composeHandler;

    public MailBedrockMailboxFormService(Plugin plugin, MailBedrockGuiBridge bridge,
            MailboxService mailboxService, AttachmentClaimService claimService, AttachmentClaimAllService claimAllService) {
        // The sender reads bridge.current() on every send, so a probe that is missing or
        // unavailable reports false instead of throwing, and only a SENT result counts as
        // delivered; clicks are scheduled onto the server thread with runTask, and players are
        // looked up by id on the server.
        this(mailboxService, claimService, claimAllService, new MailBedrockFormSessionRegistry(),
                bridge::canReceiveForms, (player, title, body, buttons, onClose) -> {
                    var probe = bridge.current().orElse(null);
                    return probe != null && probe.available()
                            && new MailBedrockSimpleFormAdapter()
                                    .send(probe, player, title, body, buttons, onClose)
                                    == MailBedrockSimpleFormAdapter.SendResult.SENT;
                }, task -> plugin.getServer().getScheduler().runTask(plugin, task),
                playerId -> plugin.getServer().getPlayer(playerId));
    }

    /**
     * Takes every collaborator as a small callback so each can be replaced, and rejects null for
     * all of them.
     */
    MailBedrockMailboxFormService(MailboxService mailboxService, AttachmentClaimService claimService,
            AttachmentClaimAllService claimAllService, MailBedrockFormSessionRegistry sessions, Eligibility eligibility,
            FormSender formSender, MainThreadExecutor mainThreadExecutor, PlayerResolver playerResolver) {
        this.mailboxService = Objects.requireNonNull(mailboxService, "mailboxService");
        this.claimService = Objects.requireNonNull(claimService, "claimService");
        this.claimAllService = Objects.requireNonNull(claimAllService, "claimAllService");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.eligibility = Objects.requireNonNull(eligibility, "eligibility");
        this.formSender = Objects.requireNonNull(formSender, "formSender");
        this.mainThreadExecutor = Objects.requireNonNull(mainThreadExecutor, "mainThreadExecutor");
        this.playerResolver = Objects.requireNonNull(playerResolver, "playerResolver");
    }

    /**
     * Returns false without sending anything when the player is not eligible, otherwise the result
     * of send.
     */
    public boolean openInbox(Player player, int requestedPage) {
        Objects.requireNonNull(player, "player");
        if (!eligible(player)) return false;
        // A requested page below 1 is raised to 1, so 0 or -3 both ask the service for page 1.
        MailboxPage page = mailboxService.inbox(player.getUniqueId(), Math.max(1, requestedPage), PAGE_SIZE);
        // The session is recorded with the page the service actually returned, and it is activated
        // before the buttons are built because every button closure captures it.
        MailBedrockFormSession session = sessions.activate(
                MailBedrockFormSession.inbox(player.getUniqueId(), page.page()));
        List<MailBedrockSimpleFormAdapter.Button> buttons = new ArrayList<>();
        for (MailboxSummary summary : page.entries()) {
            // Each entry's id is copied into a local so every button opens its own mail.
            UUID mailId = summary.mailId();
            buttons.add(new MailBedrockSimpleFormAdapter.Button(summaryLabel(summary),
                    () -> dispatch(session, opened -> openDetail(opened, mailId, page.page()))));
        }
        addComposeButtons(player, session, buttons);
        // After claiming, the same inbox page is reopened so the counts shown are refreshed.
        buttons.add(new MailBedrockSimpleFormAdapter.Button("Claim All Attachments",
                () -> dispatch(session, opened -> {
                    renderClaimAll(opened, claimAllService.claimAll(opened.getUniqueId()));
                    openInbox(opened, page.page());
                })));
        // Paging buttons appear only where the service reports a neighbour page; on page 2 of 3
        // both appear and open pages 1 and 3.
        if (page.hasPreviousPage()) {
            buttons.add(new MailBedrockSimpleFormAdapter.Button("Previous Page",
                    () -> dispatch(session, opened -> openInbox(opened, page.page() - 1))));
        }
        if (page.hasNextPage()) {
            buttons.add(new MailBedrockSimpleFormAdapter.Button("Next Page",
                    () -> dispatch(session, opened -> openInbox(opened, page.page() + 1))));
        }
        // For example page 2 of 3 with 4 unread out of 17 reads "Page 2/3", "Unread: 4", "Mail:
        // 17" on three lines.
        String body = "Page " + page.page() + "/" + page.totalPages() + "\nUnread: "
                + page.unreadCount() + "\nMail: " + page.totalMessages();
        return send(player, session, "Drataria Mail", body, buttons);
    }

    /**
     * Falls back to the inbox when the mail is not found, and otherwise marks it read before
     * showing it.
     */
    public boolean openDetail(Player player, UUID mailId, int inboxPage) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(mailId, "mailId");
        if (!eligible(player)) return false;
        MailboxDetail detail = mailboxService.detail(player.getUniqueId(), mailId).orElse(null);
        if (detail == null) return openInbox(player, inboxPage);
        mailboxService.markRead(player.getUniqueId(), mailId);
        // Re-reads the detail after markRead so the form shows the updated state; if the second
        // lookup is empty, the first copy is kept.
        detail = mailboxService.detail(player.getUniqueId(), mailId).orElse(detail);
        MailBedrockFormSession session = sessions.activate(
                MailBedrockFormSession.detail(player.getUniqueId(), inboxPage, mailId));
        List<MailBedrockSimpleFormAdapter.Button> buttons = new ArrayList<>();
        // One button per attachment, labelled by its claim state.
        for (MailAttachment attachment : detail.attachments()) {
            UUID attachmentId = attachment.attachmentId();
            buttons.add(new MailBedrockSimpleFormAdapter.Button(attachmentLabel(attachment),
                    () -> dispatch(session, opened -> {
                        // This checks the state captured when the form was built, so a click on an
                        // attachment that was not AVAILABLE then only reopens the detail.
                        if (attachment.claimState() == AttachmentClaimState.AVAILABLE) {
                            renderClaim(opened, claimService.claim(opened.getUniqueId(), attachmentId));
                        }
                        openDetail(opened, mailId, inboxPage);
                    })));
        }
        buttons.add(new MailBedrockSimpleFormAdapter.Button("Claim All Attachments",
                () -> dispatch(session, opened -> {
                    renderClaimAll(opened, claimAllService.claimAll(opened.getUniqueId()));
                    openDetail(opened, mailId, inboxPage);
                })));
        // Goes back to the inbox instead of the detail, because reopening the detail would mark
        // the mail read again.
        buttons.add(new MailBedrockSimpleFormAdapter.Button("Mark Unread",
                () -> dispatch(session, opened -> {
                    mailboxService.markUnread(opened.getUniqueId(), mailId);
                    openInbox(opened, inboxPage);
                })));
        buttons.add(new MailBedrockSimpleFormAdapter.Button("Delete Mail",
                () -> dispatch(session, opened -> {
                    MailboxMutationResult result = mailboxService.delete(opened.getUniqueId(), mailId);
                    opened.sendMessage(Component.text(result.message(),
                            result.successful() ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
                    // After a successful delete the mail is gone, so the inbox is shown; on
                    // failure the same detail is reopened.
                    if (result.successful()) openInbox(opened, inboxPage); else openDetail(opened, mailId, inboxPage);
                })));
        buttons.add(new MailBedrockSimpleFormAdapter.Button("Back to Inbox",
                () -> dispatch(session, opened -> openInbox(opened, inboxPage))));
        return send(player, session, detail.message().subject(), detailBody(detail), buttons);
    }

    /**
     * Only forms built after this call get compose buttons, since the handler is read when a form
     * is built.
     */
    public void setComposeHandler(BiConsumer<Player, MailComposeMode> composeHandler) {
        this.composeHandler = Objects.requireNonNull(composeHandler, "composeHandler");
    }

    /**
     * Drops every session the registry holds.
     */
    public void clear() {
        sessions.clear();
    }

    /**
     * Reads the handler once, then offers up to three compose buttons, each gated by its own
     * permission.
     */
    private void addComposeButtons(Player player, MailBedrockFormSession session,
            List<MailBedrockSimpleFormAdapter.Button> buttons) {
        BiConsumer<Player, MailComposeMode> handler = composeHandler;
        if (handler == null) return;
        addComposeButton(player, session, buttons, "dratariamail.send",
                "Compose Message", MailComposeMode.MESSAGE, handler);
        addComposeButton(player, session, buttons, "dratariamail.senditem",
                "Compose Item Mail", MailComposeMode.ITEM, handler);
        addComposeButton(player, session, buttons, "dratariamail.sendmoney",
                "Compose Currency Mail", MailComposeMode.CURRENCY, handler);
    }

    private void addComposeButton(Player player, MailBedrockFormSession session,
            List<MailBedrockSimpleFormAdapter.Button> buttons, String permission, String label,
            MailComposeMode mode, BiConsumer<Player, MailComposeMode> handler) {
        // The permission is checked here to hide the button and again on click, because it can be
        // revoked while the form is open.
        if (!player.hasPermission(permission)) return;
        buttons.add(new MailBedrockSimpleFormAdapter.Button(label, () -> dispatch(session, opened -> {
            if (!opened.hasPermission(permission)) {
                opened.sendMessage(Component.text("You no longer have permission to send that type of mail.",
                        NamedTextColor.RED));
                // Without the permission at click time, the player gets a message and the inbox
                // page stored in the session.
                openInbox(opened, session.inboxPage());
                return;
            }
            handler.accept(opened, mode);
        })));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clears only the quitting player's sessions.
        sessions.clear(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        // Only the plugin named BedrockGUI triggers a full clear; other plugins being disabled are
        // ignored.
        if ("BedrockGUI".equals(event.getPlugin().getName())) sessions.clear();
    }

    /**
     * With the public constructor, the eligibility callback is the bridge's canReceiveForms check.
     */
    private boolean eligible(Player player) {
        return player.isOnline()
                && player.hasPermission("dratariamail.use")
                && eligibility.canReceive(player);
    }

    private boolean send(Player player, MailBedrockFormSession session, String title, String body,
            List<MailBedrockSimpleFormAdapter.Button> buttons) {
        // The close callback goes through the main-thread executor, so the registry is only
        // changed on that thread.
        boolean sent = formSender.send(player, title, body, buttons,
                () -> mainThreadExecutor.execute(() -> sessions.invalidate(session)));
        // A form that was never shown must not leave an active session behind.
        if (!sent) sessions.invalidate(session);
        return sent;
    }

    /**
     * Runs a button action later on the main thread, and only if this form's session is still
     * active.
     */
    private void dispatch(MailBedrockFormSession session, PlayerAction action) {
        UUID playerId = session.playerId();
        mainThreadExecutor.execute(() -> {
            if (!sessions.isActive(session)) return;
            // The player is looked up again by id when the click runs, not taken from the form.
            Player current = playerResolver.resolve(playerId);
            // A missing, offline or no-longer-permitted player loses all of their sessions, and
            // the action is skipped.
            if (current == null || !current.isOnline() || !current.hasPermission("dratariamail.use")) {
                sessions.clear(playerId);
                return;
            }
            // Invalidating first means a second click on the same form finds the session inactive,
            // while the screen the action reopens activates a fresh one.
            sessions.invalidate(session);
            action.run(current);
        });
    }

    /**
     * An unread mail with subject "Hi" and 2 claimable attachments gives "[NEW] Hi", then a new
     * line "From: <sender> • 2 attachment(s)".
     */
    private static String summaryLabel(MailboxSummary summary) {
        String unread = summary.read() ? "" : "[NEW] ";
        String attachments = summary.availableAttachmentCount() > 0
                ? " • " + summary.availableAttachmentCount() + " attachment(s)" : "";
        return unread + summary.subject() + "\nFrom: " + summary.sender().displayName() + attachments;
    }

    /**
     * The status line appears only past expiry, and a blank body adds nothing after the sender
     * line.
     */
    private static String detailBody(MailboxDetail detail) {
        StringBuilder body = new StringBuilder();
        body.append("From: ").append(detail.message().sender().displayName()).append("\n");
        if (detail.pastExpiry()) body.append("Status: Past expiry\n");
        if (!detail.message().body().isBlank()) {
            body.append("\n").append(detail.message().body());
        }
        return body.toString();
    }

    /**
     * Items show the material key and amount, such as "diamond x3"; currency uses US grouping with
     * two decimals, so 1234.5 becomes "1,234.50" followed by the currency id.
     */
    private static String attachmentLabel(MailAttachment attachment) {
        String contents;
        if (attachment instanceof ItemAttachment item) {
            contents = item.item().getType().getKey().value() + " x" + item.item().getAmount();
        } else if (attachment instanceof CurrencyAttachment currency) {
            contents = String.format(Locale.US, "%,.2f %s", currency.amount(), currency.currencyId());
        } else {
            contents = "Attachment";
        }
        // The switch covers all three claim states and has no default.
        return switch (attachment.claimState()) {
            case AVAILABLE -> "Claim: " + contents;
            case CLAIMED -> "[Claimed] " + contents;
            case RECOVERY_REQUIRED -> "[Recovery Required] " + contents;
        };
    }

    /**
     * Green when claimed, red when recovery is required, yellow for any other outcome.
     */
    private static void renderClaim(Player player, AttachmentClaimResult result) {
        player.sendMessage(Component.text(result.message(), result.claimed() ? NamedTextColor.GREEN
                : result.outcome() == AttachmentClaimResult.Outcome.RECOVERY_REQUIRED
                ? NamedTextColor.RED : NamedTextColor.YELLOW));
    }

    /**
     * Appends the claimed, deferred and recovery counts, and is green only when the status is
     * COMPLETE.
     */
    private static void renderClaimAll(Player player, AttachmentClaimAllResult result) {
        player.sendMessage(Component.text(result.message()
                        + " (claimed " + result.claimedCount()
                        + ", deferred " + result.deferredCount()
                        + ", recovery " + result.recoveryRequiredCount() + ")",
                result.status() == AttachmentClaimAllResult.Status.COMPLETE
                        ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
    }

    /**
     * These callbacks are what the package-private constructor accepts in place of the bridge, the
     * adapter, the scheduler and the server lookup.
     */
    @FunctionalInterface
    interface Eligibility { boolean canReceive(Player player); }

    @FunctionalInterface
    interface FormSender {
        boolean send(Player player, String title, String body,
                     List<MailBedrockSimpleFormAdapter.Button> buttons, Runnable onClose);
    }

    @FunctionalInterface
    interface MainThreadExecutor { void execute(Runnable task); }

    @FunctionalInterface
    interface PlayerResolver { Player resolve(UUID playerId); }

    /**
     * Receives the player as looked up when the click runs.
     */
    @FunctionalInterface
    private interface PlayerAction { void run(Player player); }
}
