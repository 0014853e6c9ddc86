/*
 * Sealed contract for mail attachments, permitting only ItemAttachment and CurrencyAttachment, so
 * switches over it can cover both exhaustively. withClaimState returns a new record instead of
 * mutating this one.
 */
package com.fenrorel.mail.domain.attachment;

import java.time.Instant;
import java.util.UUID;

public sealed interface MailAttachment permits ItemAttachment, CurrencyAttachment {

    UUID attachmentId();

    UUID mailId();

    UUID recipientId();

    AttachmentType type();

    AttachmentClaimState claimState();

    Instant createdAt();

    Instant updatedAt();

    String recoveryNote();

    MailAttachment withClaimState(
            AttachmentClaimState nextState,
            Instant nextUpdatedAt,
            String nextRecoveryNote);
}
