/*
 * Claim states an attachment record can hold across its updates.
 */
package com.fenrorel.mail.domain.attachment;

public enum AttachmentClaimState {
    AVAILABLE,
    CLAIMED,
    RECOVERY_REQUIRED
}
