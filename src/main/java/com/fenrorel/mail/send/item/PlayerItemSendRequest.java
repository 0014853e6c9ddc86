/*
 * Immutable input for a player sending items by mail: the constructor rejects null fields, trims
 * the display name, subject and body, and copies the selection list so later changes to the
 * caller's list do not reach the request.
 */
package com.fenrorel.mail.send.item;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record PlayerItemSendRequest(
        UUID senderId,
        String senderDisplayName,
        UUID recipientId,
        String subject,
        String body,
        List<ItemSendSelection> selections
) {
    public PlayerItemSendRequest {
        senderId = Objects.requireNonNull(senderId, "senderId");
        senderDisplayName = Objects.requireNonNull(senderDisplayName, "senderDisplayName").trim();
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        subject = Objects.requireNonNull(subject, "subject").trim();
        body = Objects.requireNonNull(body, "body").trim();
        selections = List.copyOf(Objects.requireNonNull(selections, "selections"));
    }
}
