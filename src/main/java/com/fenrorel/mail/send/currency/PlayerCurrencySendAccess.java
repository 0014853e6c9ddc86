/*
 * Checks a Bukkit sender's permission and whether the recipient is a known player, then forwards a
 * request built from the sender's UUID and name to the send service. Only on success does it tell
 * the sender by chat and, if online, the recipient.
 */
package com.fenrorel.mail.send.currency;

import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Permission-gated Bukkit-facing adapter for the currency send lifecycle.
 */
public final class PlayerCurrencySendAccess {
    /**
     * This permission node is checked before the service is called, so a sender without it never
     * reaches the balance or journal steps.
     */
    public static final String SEND_MONEY_PERMISSION = "dratariamail.sendmoney";

    private final Server server;
    private final PlayerCurrencySendService service;

    public PlayerCurrencySendAccess(Server server, PlayerCurrencySendService service) {
        this.server = Objects.requireNonNull(server, "server");
        this.service = Objects.requireNonNull(service, "service");
    }

    public PlayerCurrencySendResult send(
            Player sender,
            OfflinePlayer recipient,
            String subject,
            String body,
            String currencyId,
            double amount
    ) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(recipient, "recipient");
        if (!sender.hasPermission(SEND_MONEY_PERMISSION)) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.PERMISSION_REJECTED,
                    "sender does not have permission to send currency mail"
            );
        }
        // A recipient counts as known if currently online or seen on the server before.
        if (!recipient.isOnline() && !recipient.hasPlayedBefore()) {
            return PlayerCurrencySendResult.failure(
                    PlayerCurrencySendResult.Status.RECIPIENT_UNKNOWN,
                    "recipient is not a known player"
            );
        }

        // The sender's account name becomes the display name. The request constructor trims the
        // text fields and lowercases currencyId.
        final PlayerCurrencySendResult result = service.send(new PlayerCurrencySendRequest(
                sender.getUniqueId(),
                sender.getName(),
                recipient.getUniqueId(),
                subject,
                body,
                currencyId,
                amount
        ));
        // Failures are returned without any chat message.
        if (!result.sent()) {
            return result;
        }

        // Falls back to the UUID string when the name is null or blank.
        String recipientName = recipient.getName();
        if (recipientName == null || recipientName.isBlank()) {
            recipientName = recipient.getUniqueId().toString();
        }
        sender.sendMessage(Component.text("Currency mail sent to " + recipientName + "."));
        // The recipient is looked up again as an online Player by UUID, because messages are sent
        // through a Player object.
        final Player onlineRecipient = server.getPlayer(recipient.getUniqueId());
        if (onlineRecipient != null && onlineRecipient.isOnline()) {
            onlineRecipient.sendMessage(Component.text(
                    "New currency mail from " + sender.getName() + ": " + subject.trim()
            ));
        }
        return result;
    }
}
