/*
 * Immutable input for one player-to-player send.
 */
package com.fenrorel.mail.player;

import java.util.Objects;
import java.util.UUID;

public record PlayerMessageRequest(
        UUID senderId,
        String senderDisplayName,
        UUID recipientId,
        String subject,
        String body
) {
    public PlayerMessageRequest {
        // Each field must be non-null, or a NullPointerException naming it is thrown. The three
        // strings are stored trimmed, so later length and blank checks see trimmed text.
        senderId = Objects.requireNonNull(senderId, "senderId");
        senderDisplayName = Objects.requireNonNull(senderDisplayName, "senderDisplayName")
                .trim();
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        subject = Objects.requireNonNull(subject, "subject").trim();
        body = Objects.requireNonNull(body, "body").trim();
    }
}
