package com.fenrorel.mail.mailbox;

import com.fenrorel.mail.domain.SenderIdentity;

import java.time.Instant;
import java.util.UUID;

/**
 * One inbox line. expiresAt is null for mail that never expires; pastExpiry marks ACTIVE mail at
 * or past expiresAt that maintenance has not expired yet. The attachment counts are over this
 * mail's own attachments: all of them, the AVAILABLE ones and the RECOVERY_REQUIRED ones.
 */
public record MailboxSummary(
        UUID mailId,
        SenderIdentity sender,
        String subject,
        Instant createdAt,
        Instant expiresAt,
        boolean read,
        boolean pastExpiry,
        int attachmentCount,
        int availableAttachmentCount,
        int recoveryAttachmentCount
) {
}
