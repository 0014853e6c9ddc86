/*
 * Builds and runs two chest menus for a player's mailbox: an inbox screen that lists mail
 * summaries in pages of 18, and a detail screen that shows one message and its attachments in
 * pages of 18. Opening a screen reads from the mailbox service and records which slot maps to
 * which mail or attachment id in a holder tied to the inventory. It then fills the icons and opens
 * the inventory. Clicks on these menus are cancelled and handled on the next server tick, but only
 * if the same menu session is still open. Most actions then rebuild and reopen a screen, so its
 * slot maps match the state read at that moment. Claims, deletions and read-state changes go to
 * the claim and mailbox services, and each result is shown to the player as a colored chat
 * message.
 */
package com.fenrorel.mail.gui;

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

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The click and drag handlers run only while an instance is registered as a Bukkit listener; the
 * compose button does nothing useful until a handler is installed.
 */
public final class MailJavaGuiService implements Listener {
    public static final String USE_PERMISSION = "dratariamail.use";
    /**
     * Three rows of nine: slots 0-17 hold up to INBOX_PAGE_SIZE mail entries and the bottom row,
     * 18-26, holds the controls.
     */
    static final int INBOX_SIZE = 27;
    static final int INBOX_PAGE_SIZE = 18;
    /**
     * Four rows: slot 4 shows the message, slots 9-26 hold up to ATTACHMENT_PAGE_SIZE attachments,
     * and the bottom row, 27-35, holds the controls.
     */
    static final int DETAIL_SIZE = 36;
    static final int ATTACHMENT_PAGE_SIZE = 18;

    /**
     * Inbox control slots all lie in the bottom row; slots 21 and 23 stay empty.
     */
    private static final int SLOT_INBOX_PREVIOUS = 18;
    private static final int SLOT_INBOX_COMPOSE = 19;
    private static final int SLOT_INBOX_CLAIM_ALL = 20;
    private static final int SLOT_INBOX_PAGE = 22;
    private static final int SLOT_INBOX_REFRESH = 24;
    private static final int SLOT_INBOX_CLOSE = 25;
    private static final int SLOT_INBOX_NEXT = 26;

    /**
     * Detail control slots fill the bottom row except slot 32.
     */
    private static final int SLOT_DETAIL_BACK = 27;
    private static final int SLOT_DETAIL_MARK_UNREAD = 28;
    private static final int SLOT_DETAIL_PREVIOUS_ATTACHMENTS = 29;
    private static final int SLOT_DETAIL_CLAIM_ALL = 30;
    private static final int SLOT_DETAIL_PAGE = 31;
    private static final int SLOT_DETAIL_NEXT_ATTACHMENTS = 33;
    private static final int SLOT_DETAIL_DELETE = 34;
    private static final int SLOT_DETAIL_CLOSE = 35;

    private final JavaPlugin plugin;
    private final MailboxService mailboxService;
    private final AttachmentClaimService claimService;
    private final AttachmentClaimAllService claimAllService;
    /**
     * Until setComposeOpenHandler replaces it, this default only tells the player that composing
     * is unavailable.
     */
    private Consumer<Player> composeOpenHandler = player -> player.sendMessage(
            Component.text("Mail composition is unavailable right now.", NamedTextColor.RED));

    public MailJavaGuiService(
            JavaPlugin plugin,
            MailboxService mailboxService,
            AttachmentClaimService claimService,
            AttachmentClaimAllService claimAllService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.mailboxService = Objects.requireNonNull(mailboxService, "mailboxService");
        this.claimService = Objects.requireNonNull(claimService, "claimService");
        this.claimAllService = Objects.requireNonNull(claimAllService, "claimAllService");
    }

    public void setComposeOpenHandler(Consumer<Player> composeOpenHandler) {
        this.composeOpenHandler = Objects.requireNonNull(composeOpenHandler, "composeOpenHandler");
    }

    /**
     * The requested page goes straight to the service, and the holder stores page.page(), the page
     * the service returned. Previous and next then step from the page actually shown. Each entry's
     * slot equals its index in the page, so with INBOX_PAGE_SIZE entries the mail slots are 0-17.
     */
    public void openInbox(Player player, int requestedPage) {
        if (!admit(player)) {
            return;
        }
        MailboxPage page = mailboxService.inbox(player.getUniqueId(), requestedPage, INBOX_PAGE_SIZE);
        Map<Integer, UUID> targets = new LinkedHashMap<>();
        for (int index = 0; index < page.entries().size(); index++) {
            targets.put(index, page.entries().get(index).mailId());
        }
        // The holder is created first because createInventory needs it, and the inventory is
        // attached to it afterwards.
        MailJavaGuiHolder holder = MailJavaGuiHolder.inbox(player.getUniqueId(), page.page(), targets);
        Inventory inventory = Bukkit.createInventory(holder, INBOX_SIZE, Component.text(
                "Mail Inbox", NamedTextColor.GOLD));
        holder.attach(inventory);
        for (int index = 0; index < page.entries().size(); index++) {
            MailboxSummary summary = page.entries().get(index);
            inventory.setItem(index, mailSummaryIcon(summary));
        }
        // Slot 13 is the centre of the middle row; it is not in the empty target map, so clicking
        // it does nothing.
        if (page.entries().isEmpty()) {
            inventory.setItem(13, menuItem(Material.BARRIER, Component.text(
                    "No Mail", NamedTextColor.GRAY), List.of(Component.text(
                    "Your inbox is empty.", NamedTextColor.DARK_GRAY))));
        }
        // The previous and next arrows appear only when the page reports a neighbour page.
        if (page.hasPreviousPage()) {
            inventory.setItem(SLOT_INBOX_PREVIOUS, navigationItem("Previous Page"));
        }
        inventory.setItem(SLOT_INBOX_COMPOSE, menuItem(
                Material.WRITABLE_BOOK, Component.text("Compose", NamedTextColor.GOLD), List.of(Component.text(
                        "Send message, item, or currency mail.", NamedTextColor.GRAY))));
        inventory.setItem(SLOT_INBOX_CLAIM_ALL, menuItem(
                Material.CHEST, Component.text("Claim All Attachments", NamedTextColor.GREEN), List.of(
                        Component.text("Claims every currently available", NamedTextColor.GRAY),
                        Component.text("attachment in your inbox.", NamedTextColor.GRAY))));
        inventory.setItem(SLOT_INBOX_PAGE, menuItem(
                Material.PAPER,
                Component.text("Page " + page.page() + "/" + page.totalPages(), NamedTextColor.AQUA),
                List.of(
                        Component.text("Unread: " + page.unreadCount(), NamedTextColor.YELLOW),
                        Component.text("Mail: " + page.totalMessages(), NamedTextColor.GRAY))));
        inventory.setItem(SLOT_INBOX_REFRESH, menuItem(
                Material.COMPASS, Component.text("Refresh", NamedTextColor.AQUA), List.of()));
        inventory.setItem(SLOT_INBOX_CLOSE, menuItem(
                Material.BARRIER, Component.text("Close", NamedTextColor.RED), List.of()));
        if (page.hasNextPage()) {
            inventory.setItem(SLOT_INBOX_NEXT, navigationItem("Next Page"));
        }
        player.openInventory(inventory);
    }

    /**
     * A null mail id returns without a message. A mail the service no longer finds sends an error
     * and falls back to the given inbox page.
     */
    public void openDetail(
            Player player,
            UUID mailId,
            int inboxPage,
            int requestedAttachmentPage
    ) {
        if (!admit(player) || mailId == null) {
            return;
        }
        MailboxDetail detail = mailboxService.detail(player.getUniqueId(), mailId).orElse(null);
        if (detail == null) {
            player.sendMessage(Component.text("That mail is no longer available.", NamedTextColor.RED));
            openInbox(player, inboxPage);
            return;
        }
        // Marking read happens on every open, including reopens after a claim or a page change. A
        // persistence failure only warns the player, and the screen still opens.
        MailboxMutationResult read = mailboxService.markRead(player.getUniqueId(), mailId);
        if (read.status() == MailboxMutationResult.Status.PERSISTENCE_FAILURE) {
            player.sendMessage(Component.text("Mail could not be marked read safely.", NamedTextColor.RED));
        }
        // The detail is read again so icons reflect the new read state; if this lookup is empty,
        // the first snapshot is kept.
        detail = mailboxService.detail(player.getUniqueId(), mailId).orElse(detail);

        List<MailAttachment> attachments = detail.attachments();
        // Ceiling division with a floor of one page: 0 attachments give 1 page, 18 give (18+17)/18
        // = 1, and 19 give 36/18 = 2.
        int totalAttachmentPages = Math.max(1,
                (attachments.size() + ATTACHMENT_PAGE_SIZE - 1) / ATTACHMENT_PAGE_SIZE);
        // Clamps the request into range: 0 or less becomes 1, and 5 with 2 pages becomes 2.
        int attachmentPage = Math.max(1,
                Math.min(requestedAttachmentPage, totalAttachmentPages));
        // With 19 attachments on page 2, start is 18 and end is 19, so only slot 9 is filled. The
        // min on start keeps an empty list at 0..0.
        int start = Math.min(attachments.size(), (attachmentPage - 1) * ATTACHMENT_PAGE_SIZE);
        int end = Math.min(attachments.size(), start + ATTACHMENT_PAGE_SIZE);

        Map<Integer, UUID> attachmentTargets = new LinkedHashMap<>();
        // Slots start at 9, so one page of attachments fills the second and third rows, 9-26; this
        // loop and the icon loop below must step identically.
        for (int index = start, slot = 9; index < end; index++, slot++) {
            attachmentTargets.put(slot, attachments.get(index).attachmentId());
        }
        MailJavaGuiHolder holder = MailJavaGuiHolder.detail(
                player.getUniqueId(), mailId, inboxPage, attachmentPage, attachmentTargets);
        Inventory inventory = Bukkit.createInventory(holder, DETAIL_SIZE, Component.text(
                "Mail Detail", NamedTextColor.GOLD));
        holder.attach(inventory);
        // Slot 4 is the centre of the top row.
        inventory.setItem(4, detailIcon(detail));
        for (int index = start, slot = 9; index < end; index++, slot++) {
            MailAttachment attachment = attachments.get(index);
            inventory.setItem(slot, attachmentIcon(attachment));
        }
        inventory.setItem(SLOT_DETAIL_BACK, menuItem(
                Material.ARROW, Component.text("Back to Inbox", NamedTextColor.YELLOW), List.of()));
        inventory.setItem(SLOT_DETAIL_MARK_UNREAD, menuItem(
                Material.BOOK, Component.text("Mark Unread", NamedTextColor.YELLOW),
                List.of(Component.text("Returns to the inbox.", NamedTextColor.GRAY))));
        // Previous is shown only after page 1, and next only before the last page.
        if (attachmentPage > 1) {
            inventory.setItem(SLOT_DETAIL_PREVIOUS_ATTACHMENTS, navigationItem("Previous Attachments"));
        }
        inventory.setItem(SLOT_DETAIL_CLAIM_ALL, menuItem(
                Material.CHEST, Component.text("Claim All Inbox Attachments", NamedTextColor.GREEN), List.of()));
        inventory.setItem(SLOT_DETAIL_PAGE, menuItem(
                Material.PAPER,
                Component.text("Attachments " + attachmentPage + "/" + totalAttachmentPages,
                        NamedTextColor.AQUA),
                List.of(Component.text("Total: " + attachments.size(), NamedTextColor.GRAY))));
        if (attachmentPage < totalAttachmentPages) {
            inventory.setItem(SLOT_DETAIL_NEXT_ATTACHMENTS, navigationItem("Next Attachments"));
        }
        inventory.setItem(SLOT_DETAIL_DELETE, menuItem(
                Material.LAVA_BUCKET, Component.text("Delete Mail", NamedTextColor.RED),
                List.of(
                        Component.text("Only succeeds after all value", NamedTextColor.GRAY),
                        Component.text("is safely claimed.", NamedTextColor.GRAY))));
        inventory.setItem(SLOT_DETAIL_CLOSE, menuItem(
                Material.BARRIER, Component.text("Close", NamedTextColor.RED), List.of()));
        player.openInventory(inventory);
    }

    /**
     * HIGHEST priority with ignoreCancelled false means this runs even if another listener
     * cancelled the click. Matching on the top inventory's holder also blocks clicks in the
     * player's own inventory while a mail menu is open.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof MailJavaGuiHolder holder)) {
            return;
        }
        // Cancelled before any check, so nobody can move items in or out of the menu, even a
        // player who is not its owner or lacks permission.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || !holder.belongsTo(player.getUniqueId())
                || !player.hasPermission(USE_PERMISSION)) {
            return;
        }
        // Raw slots below the top inventory's size belong to the menu. Higher slots are the
        // player's inventory, and negative values are clicks outside the window; both are ignored.
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= top.getSize()) {
            return;
        }
        // Captures the session of the clicked menu so the deferred task can tell whether the
        // player still has that same screen open.
        UUID expectedSessionId = holder.sessionId();
        // Handle the click on the next tick, only if the same menu session is still open.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Ownership and permission are checked again because the player can log out or lose
            // permission before the task runs. Deferring also keeps inventories from being opened
            // or closed inside the click event itself.
            if (!player.isOnline() || !player.hasPermission(USE_PERMISSION)
                    || !holder.belongsTo(player.getUniqueId())) {
                return;
            }
            Inventory currentTop = player.getOpenInventory().getTopInventory();
            // Drops the click if the player closed the menu, or if the open mail menu's session id
            // no longer equals the captured one, so a queued second click does not act on a screen
            // that has already been replaced.
            if (!(currentTop.getHolder() instanceof MailJavaGuiHolder currentHolder)
                    || !currentHolder.sessionId().equals(expectedSessionId)) {
                return;
            }
            // Any screen other than INBOX is handled as a detail screen.
            if (holder.screen() == MailJavaGuiHolder.Screen.INBOX) {
                handleInboxClick(player, holder, slot);
            } else {
                handleDetailClick(player, holder, slot);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags can spread items over several slots, so any drag touching a mail menu is cancelled
        // outright.
        if (event.getView().getTopInventory().getHolder() instanceof MailJavaGuiHolder) {
            event.setCancelled(true);
        }
    }

    private void handleInboxClick(Player player, MailJavaGuiHolder holder, int slot) {
        // Mail targets are checked first; they occupy slots 0-17, so they never shadow the
        // controls. Unmapped slots fall through to no action.
        UUID mailId = holder.mailTargetAt(slot).orElse(null);
        if (mailId != null) {
            openDetail(player, mailId, holder.inboxPage(), 1);
        } else if (slot == SLOT_INBOX_PREVIOUS) {
            openInbox(player, holder.inboxPage() - 1);
        } else if (slot == SLOT_INBOX_NEXT) {
            openInbox(player, holder.inboxPage() + 1);
        } else if (slot == SLOT_INBOX_REFRESH) {
            openInbox(player, holder.inboxPage());
        } else if (slot == SLOT_INBOX_COMPOSE) {
            composeOpenHandler.accept(player);
        } else if (slot == SLOT_INBOX_CLAIM_ALL) {
            // The inbox is reopened after claiming so read states and attachment counts are shown
            // fresh.
            claimAll(player);
            openInbox(player, holder.inboxPage());
        } else if (slot == SLOT_INBOX_CLOSE) {
            player.closeInventory();
        }
    }

    private void handleDetailClick(Player player, MailJavaGuiHolder holder, int slot) {
        // Detail holders are expected to carry a mail id; a holder without one makes orElseThrow
        // throw inside the scheduled task.
        UUID mailId = holder.mailId().orElseThrow();
        UUID attachmentId = holder.attachmentTargetAt(slot).orElse(null);
        if (attachmentId != null) {
            // Claims the one attachment in that slot, reports the outcome, and reopens the same
            // attachment page so its status line updates.
            AttachmentClaimResult result = claimService.claim(player.getUniqueId(), attachmentId);
            renderClaimResult(player, result);
            openDetail(player, mailId, holder.inboxPage(), holder.attachmentPage());
        } else if (slot == SLOT_DETAIL_BACK) {
            openInbox(player, holder.inboxPage());
        } else if (slot == SLOT_DETAIL_MARK_UNREAD) {
            // After marking unread this returns to the inbox instead of reopening the detail
            // screen, because openDetail would mark the mail read again.
            MailboxMutationResult result = mailboxService.markUnread(player.getUniqueId(), mailId);
            renderMailboxMutation(player, result);
            openInbox(player, holder.inboxPage());
        } else if (slot == SLOT_DETAIL_PREVIOUS_ATTACHMENTS) {
            openDetail(player, mailId, holder.inboxPage(), holder.attachmentPage() - 1);
        } else if (slot == SLOT_DETAIL_NEXT_ATTACHMENTS) {
            openDetail(player, mailId, holder.inboxPage(), holder.attachmentPage() + 1);
        } else if (slot == SLOT_DETAIL_CLAIM_ALL) {
            claimAll(player);
            openDetail(player, mailId, holder.inboxPage(), holder.attachmentPage());
        } else if (slot == SLOT_DETAIL_DELETE) {
            // On success the mail is gone, so the inbox is shown; on failure the detail is
            // reopened so the player sees what still blocks deletion.
            MailboxMutationResult result = mailboxService.delete(player.getUniqueId(), mailId);
            renderMailboxMutation(player, result);
            if (result.successful()) {
                openInbox(player, holder.inboxPage());
            } else {
                openDetail(player, mailId, holder.inboxPage(), holder.attachmentPage());
            }
        } else if (slot == SLOT_DETAIL_CLOSE) {
            player.closeInventory();
        }
    }

    private void claimAll(Player player) {
        // Green for COMPLETE, gray for NO_AVAILABLE_ATTACHMENTS, and yellow for any other status.
        // The counts are appended to the message, for example "(claimed 3, deferred 1, recovery
        // 0)".
        AttachmentClaimAllResult result = claimAllService.claimAll(player.getUniqueId());
        NamedTextColor color = result.status() == AttachmentClaimAllResult.Status.COMPLETE
                ? NamedTextColor.GREEN
                : result.status() == AttachmentClaimAllResult.Status.NO_AVAILABLE_ATTACHMENTS
                ? NamedTextColor.GRAY
                : NamedTextColor.YELLOW;
        player.sendMessage(Component.text(result.message()
                + " (claimed " + result.claimedCount()
                + ", deferred " + result.deferredCount()
                + ", recovery " + result.recoveryRequiredCount() + ")", color));
    }

    private static void renderClaimResult(Player player, AttachmentClaimResult result) {
        // Green when claimed, red when recovery is required, and yellow for any other outcome.
        NamedTextColor color = result.claimed()
                ? NamedTextColor.GREEN
                : result.outcome() == AttachmentClaimResult.Outcome.RECOVERY_REQUIRED
                ? NamedTextColor.RED
                : NamedTextColor.YELLOW;
        player.sendMessage(Component.text(result.message(), color));
    }

    private static void renderMailboxMutation(Player player, MailboxMutationResult result) {
        // Green on success, red when recovery blocks the change, and yellow for any other status.
        NamedTextColor color = result.successful()
                ? NamedTextColor.GREEN
                : result.status() == MailboxMutationResult.Status.RECOVERY_BLOCKED
                ? NamedTextColor.RED
                : NamedTextColor.YELLOW;
        player.sendMessage(Component.text(result.message(), color));
    }

    /**
     * A null or offline player is refused silently; an online player without permission is told
     * why.
     */
    private boolean admit(Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }
        if (!player.hasPermission(USE_PERMISSION)) {
            player.sendMessage(Component.text("You do not have permission to use Fernvale Mail.",
                    NamedTextColor.RED));
            return false;
        }
        return true;
    }

    private static ItemStack mailSummaryIcon(MailboxSummary summary) {
        // Unread mail uses a writable book and a gold name; read mail uses paper and a white name.
        Material material = summary.read() ? Material.PAPER : Material.WRITABLE_BOOK;
        NamedTextColor nameColor = summary.read() ? NamedTextColor.WHITE : NamedTextColor.GOLD;
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("From: " + summary.sender().displayName(), NamedTextColor.GRAY));
        lore.add(Component.text("Sent: " + compactInstant(summary.createdAt()), NamedTextColor.DARK_GRAY));
        if (summary.expiresAt() != null) {
            // The same expiry line reads "Expired" in red once past expiry, otherwise "Expires" in
            // gray.
            lore.add(Component.text((summary.pastExpiry() ? "Expired: " : "Expires: ")
                            + compactInstant(summary.expiresAt()),
                    summary.pastExpiry() ? NamedTextColor.RED : NamedTextColor.GRAY));
        }
        // The attachment line appears only when the mail has attachments; recovery counts get
        // their own red line.
        if (summary.attachmentCount() > 0) {
            lore.add(Component.text("Attachments: " + summary.availableAttachmentCount()
                    + " available / " + summary.attachmentCount() + " total", NamedTextColor.AQUA));
        }
        if (summary.recoveryAttachmentCount() > 0) {
            lore.add(Component.text("Recovery required for "
                    + summary.recoveryAttachmentCount() + " attachment(s)", NamedTextColor.RED));
        }
        lore.add(Component.empty());
        lore.add(Component.text("Click to open.", NamedTextColor.YELLOW));
        return menuItem(material, Component.text(summary.subject(), nameColor), lore);
    }

    private static ItemStack detailIcon(MailboxDetail detail) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("From: " + detail.message().sender().displayName(), NamedTextColor.GRAY));
        lore.add(Component.text("Sent: " + compactInstant(detail.message().createdAt()), NamedTextColor.DARK_GRAY));
        if (detail.message().expiresAt() != null) {
            lore.add(Component.text((detail.pastExpiry() ? "Expired: " : "Expires: ")
                            + compactInstant(detail.message().expiresAt()),
                    detail.pastExpiry() ? NamedTextColor.RED : NamedTextColor.GRAY));
        }
        // A blank body adds nothing, so wrapBody below never receives an empty string from here.
        if (!detail.message().body().isBlank()) {
            lore.add(Component.empty());
            lore.addAll(wrapBody(detail.message().body()));
        }
        return menuItem(Material.WRITTEN_BOOK,
                Component.text(detail.message().subject(), NamedTextColor.GOLD), lore);
    }

    /**
     * Item attachments show their own item with status lines added to its lore. Any other
     * attachment is treated as a currency attachment and shown as a gold ingot.
     */
    private static ItemStack attachmentIcon(MailAttachment attachment) {
        if (attachment instanceof ItemAttachment itemAttachment) {
            ItemStack icon = itemAttachment.item();
            ItemMeta meta = icon.getItemMeta();
            // Without item meta the stack is returned unchanged, with no status or claim lines.
            if (meta == null) {
                return icon;
            }
            // Existing lore is kept in a mutable copy, with a blank line separating it from the
            // added mail lines.
            List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
            if (!lore.isEmpty()) {
                lore.add(Component.empty());
            }
            lore.add(Component.text("Mail attachment", NamedTextColor.AQUA));
            lore.add(statusLine(attachment.claimState()));
            if (attachment.claimState() == AttachmentClaimState.AVAILABLE) {
                lore.add(Component.text("Click to claim.", NamedTextColor.YELLOW));
            }
            meta.lore(cleanLore(lore));
            icon.setItemMeta(meta);
            return icon;
        }
        CurrencyAttachment currency = (CurrencyAttachment) attachment;
        List<Component> lore = new ArrayList<>();
        // US locale with grouping and two decimals: 1234.5 is shown as "1,234.50".
        lore.add(Component.text("Amount: "
                + String.format(Locale.US, "%,.2f", currency.amount()), NamedTextColor.GOLD));
        lore.add(Component.text("Currency: " + currency.currencyId(), NamedTextColor.GRAY));
        lore.add(statusLine(currency.claimState()));
        if (currency.claimState() == AttachmentClaimState.AVAILABLE) {
            lore.add(Component.text("Click to claim.", NamedTextColor.YELLOW));
        }
        return menuItem(Material.GOLD_INGOT,
                Component.text("Currency Attachment", NamedTextColor.GOLD), lore);
    }

    private static Component statusLine(AttachmentClaimState state) {
        // Covers all three claim states; a state missing from this switch would not compile.
        return switch (state) {
            case AVAILABLE -> Component.text("Status: Available", NamedTextColor.GREEN);
            case CLAIMED -> Component.text("Status: Claimed", NamedTextColor.GRAY);
            case RECOVERY_REQUIRED -> Component.text("Status: Recovery Required", NamedTextColor.RED);
        };
    }

    private static ItemStack navigationItem(String name) {
        return menuItem(Material.ARROW, Component.text(name, NamedTextColor.YELLOW), List.of());
    }

    /**
     * Custom names and lore are shown in italics by the client by default, so italics are turned
     * off on each line here and in cleanLore.
     */
    private static ItemStack menuItem(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            if (lore != null && !lore.isEmpty()) {
                meta.lore(cleanLore(lore));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private static List<Component> cleanLore(List<Component> lore) {
        return lore.stream()
                .map(line -> line.decoration(TextDecoration.ITALIC, false))
                .toList();
    }

    /**
     * Greedy wrapping at 42 characters on whitespace-split words. A line of 40 characters followed
     * by a 3-letter word gives 40 + 1 + 3 = 44 > 42, so the line is flushed first. A single word
     * longer than 42 still gets a line of its own, unbroken.
     */
    private static List<Component> wrapBody(String body) {
        List<Component> result = new ArrayList<>();
        String[] words = body.trim().split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (!line.isEmpty() && line.length() + 1 + word.length() > 42) {
                result.add(Component.text(line.toString(), NamedTextColor.WHITE));
                line.setLength(0);
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(word);
        }
        if (!line.isEmpty()) {
            result.add(Component.text(line.toString(), NamedTextColor.WHITE));
        }
        return result;
    }

    /**
     * Instant.toString prints UTC in ISO-8601. Keeping the first 16 characters leaves date, hours
     * and minutes, drops seconds, and the 'T' separator becomes a space; shorter strings are
     * returned unchanged.
     */
    private static String compactInstant(Instant instant) {
        String value = instant.toString();
        return value.length() > 16 ? value.substring(0, 16).replace('T', ' ') : value;
    }

}
