/*
 * Puts a permission and known-recipient check in front of the item-send service, then sends chat
 * notices only after the service reports success. Failure results, whether rejected here or
 * returned by the service, go back to the caller unchanged and without any messages.
 */
package com.fenrorel.mail.send.item;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Permission-enforced player adapter for inventory-backed mail sends.
 */
public final class PlayerItemSendAccess {

    public static final String SEND_ITEM_PERMISSION = "dratariamail.senditem";

    private final Server server;
    private final PlayerItemSendService service;

    public PlayerItemSendAccess(Server server, PlayerItemSendService service) {
        this.server = Objects.requireNonNull(server, "server");
        this.service = Objects.requireNonNull(service, "service");
    }

    public PlayerItemSendResult send(
            Player sender,
            OfflinePlayer recipient,
            String subject,
            String body,
            List<ItemSendSelection> selections
    ) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(recipient, "recipient");
        // Permission is checked first, so an unpermitted sender gets PERMISSION_REJECTED even for
        // an unknown recipient.
        if (!sender.hasPermission(SEND_ITEM_PERMISSION)) {
            return PlayerItemSendResult.failure(
                    PlayerItemSendResult.Status.PERMISSION_REJECTED,
                    "sender does not have permission to send item mail"
            );
        }
        // The recipient must be online or have played on this server before.
        if (!recipient.isOnline() && !recipient.hasPlayedBefore()) {
            return PlayerItemSendResult.failure(
                    PlayerItemSendResult.Status.RECIPIENT_UNKNOWN,
                    "recipient is not a known player"
            );
        }

        PlayerItemSendResult result = service.send(new PlayerItemSendRequest(
                sender.getUniqueId(),
                sender.getName(),
                recipient.getUniqueId(),
                subject,
                body,
                selections
        ));
        if (!result.sent()) {
            return result;
        }

        // Falls back to the UUID string when the offline player's name is null or blank.
        String recipientName = recipient.getName();
        if (recipientName == null || recipientName.isBlank()) {
            recipientName = recipient.getUniqueId().toString();
        }
        sender.sendMessage(Component.text("Item mail sent to " + recipientName + "."));
        // The recipient is looked up again through the server, since the OfflinePlayer passed in
        // may not be the online Player instance. The notice is sent only if that player is online
        // now.
        Player online = server.getPlayer(recipient.getUniqueId());
        if (online != null && online.isOnline()) {
            online.sendMessage(Component.text("New item mail from " + sender.getName()
                    + ": " + subject.trim()));
        }
        return result;
    }
}
