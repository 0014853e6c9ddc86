package com.fenrorel.mail.compose;

import java.util.UUID;

/**
 * What the chat prompt collected before the item selection opens. The values are checked when
 * they are typed and again by the item send service, so the draft only carries them. Public
 * because the Bedrock selection form reads it too.
 */
public record MailItemComposeDraft(UUID recipientId, String recipientName, String subject, String body) {
}
