/*
 * Carries one currency send and normalises it on construction. Every reference field must be
 * non-null, text fields are trimmed, and currencyId is also lowercased with Locale.ROOT, so " Gold
 * " becomes "gold"; amount is not checked here.
 */
package com.fenrorel.mail.send.currency;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record PlayerCurrencySendRequest(
        UUID senderId,
        String senderDisplayName,
        UUID recipientId,
        String subject,
        String body,
        String currencyId,
        double amount
) {
    public PlayerCurrencySendRequest {
        senderId = Objects.requireNonNull(senderId, "senderId");
        senderDisplayName = Objects.requireNonNull(senderDisplayName, "senderDisplayName").trim();
        recipientId = Objects.requireNonNull(recipientId, "recipientId");
        subject = Objects.requireNonNull(subject, "subject").trim();
        body = Objects.requireNonNull(body, "body").trim();
        currencyId = Objects.requireNonNull(currencyId, "currencyId").trim().toLowerCase(Locale.ROOT);
    }
}
