/*
 * Entry point for players sending mail. It checks the send permission and that the recipient is
 * known, hands storage and mail rules to PlayerMessageService, and on success alerts the recipient
 * if they are online.
 */
package com.fenrorel.mail.player;

import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class PlayerMessageAccess {
    public static final String SEND_PERMISSION = "dratariamail.send";

    private final Server server;
    private final PlayerMessageService service;

    public PlayerMessageAccess(Server server, PlayerMessageService service) {
        this.server = Objects.requireNonNull(server, "server");
        this.service = Objects.requireNonNull(service, "service");
    }

    public PlayerMessageResult send(
            Player sender,
            OfflinePlayer recipient,
            String subject,
            String body
    ) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(recipient, "recipient");
        if (!sender.hasPermission(SEND_PERMISSION)) {
            return PlayerMessageResult.failure(
                    PlayerMessageResult.Status.PERMISSION_REJECTED,
                    "sender does not have permission to send mail"
            );
        }
        // A recipient counts as known if online now or if the server has seen them before.
        // Otherwise no request is built.
        if (!recipient.isOnline() && !recipient.hasPlayedBefore()) {
            return PlayerMessageResult.failure(
                    PlayerMessageResult.Status.RECIPIENT_UNKNOWN,
                    "recipient is not a known player"
            );
        }

        // The sender's current name becomes the display name. The request constructor trims the
        // text and throws on a null subject or body.
        PlayerMessageResult result = service.send(new PlayerMessageRequest(
                sender.getUniqueId(),
                sender.getName(),
                recipient.getUniqueId(),
                subject,
                body
        ));
        if (result.sent()) {
            Player onlineRecipient = server.getPlayer(recipient.getUniqueId());
            // This notice is extra. An offline recipient gets nothing here, but the mail was
            // already sent.
            if (onlineRecipient != null && onlineRecipient.isOnline()) {
                onlineRecipient.sendMessage(
                        Component.text("New mail from " + sender.getName() + ": " + subject.trim())
                );
            }
        }
        return result;
    }
}
