/*
 * Contract for claiming, in one call, every attachment a recipient can currently claim.
 */
package com.fenrorel.mail.claim;

import java.util.UUID;

public interface AttachmentClaimAllService {

    AttachmentClaimAllResult claimAll(UUID recipientId);
}
