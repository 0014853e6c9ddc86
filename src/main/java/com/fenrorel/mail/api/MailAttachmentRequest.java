/*
 * Sealed attachment request type; only the item and currency records implement it, each reporting
 * its kind.
 */
package com.fenrorel.mail.api;

import com.fenrorel.mail.domain.attachment.AttachmentType;

/// Caller-supplied attachment data.
public sealed interface MailAttachmentRequest
        permits ItemMailAttachmentRequest, CurrencyMailAttachmentRequest {

    AttachmentType type();
}
