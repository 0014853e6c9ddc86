/*
 * Contract for claiming one attachment for a recipient, reporting the outcome as an
 * AttachmentClaimResult.
 */
package com.fenrorel.mail.claim;

import java.util.UUID;

public interface AttachmentClaimService {

    AttachmentClaimResult claim(UUID recipientId, UUID attachmentId);
}
