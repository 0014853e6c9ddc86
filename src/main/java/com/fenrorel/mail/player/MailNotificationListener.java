/*
 * Tells a player shortly after joining how many unread mail messages they have, with a clickable
 * prompt that runs /mail. onJoin only schedules the check for later. notifyUnread does the online
 * and permission checks, reads the unread count from the mailbox service and sends the text
 * through the notifier. By default the notifier is the player's own sendMessage.
 */
package com.fenrorel.mail.player;

import com.fenrorel.mail.mailbox.MailboxPage;
import com.fenrorel.mail.mailbox.MailboxService;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

public final class MailNotificationListener implements Listener {
    private final Plugin plugin;
    private final MailboxService mailboxService;
    private final BiConsumer<Player, Component> notifier;

    public MailNotificationListener(Plugin plugin, MailboxService mailboxService) {
        this(plugin, mailboxService, CommandSender::sendMessage);
    }

    MailNotificationListener(
            Plugin plugin,
            MailboxService mailboxService,
            BiConsumer<Player, Component> notifier
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.mailboxService = Objects.requireNonNull(mailboxService, "mailboxService");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The check waits 20 ticks, about one second. The player may have left by then, which
        // notifyUnread checks.
        plugin.getServer().getScheduler().runTaskLater(
            plugin,
            () -> notifyUnread(player),
            20L
        );
    }

    void notifyUnread(Player player) {
        // Returns silently for players who have left or who lack dratariamail.use.
        if (player == null || !player.isOnline()
            || !player.hasPermission("dratariamail.use")) {
            return;
        }
        final MailboxPage page;
        try {
            // Only the page's unread count is used.
            page = mailboxService.inbox(player.getUniqueId(), 1, 1);
        } catch (RuntimeException exception) {
            // Logs only the exception class name and sends nothing, so a read failure never
            // disrupts joining.
            plugin.getLogger().warning(
                "Could not read unread Mail count for "
                    + player.getUniqueId() + ": "
                    + exception.getClass().getSimpleName()
            );
            return;
        }
        // Zero unread sends nothing. Exactly 1 uses the singular, "You have 1 unread mail
        // message", and 3 gives "messages".
        if (page.unreadCount() < 1L) return;
        String noun = page.unreadCount() == 1L
            ? "message"
            : "messages";
        notifier.accept(
            player,
            Component.text(
                "You have " + page.unreadCount() + " unread mail " + noun
                    + ". Click here or use /mail.",
                NamedTextColor.GOLD
            ).clickEvent(ClickEvent.runCommand("/mail"))
        );
    }
}
