package com.fenrorel.mail.mailbox;

import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.attachment.MailAttachment;

import java.util.List;
import java.util.Objects;

/**
 * One mail with every attachment in any claim state, in the message's attachmentIds order. The
 * order is stable between calls because the GUI pages attachments by position.
 */
public record MailboxDetail(MailMessage message, List<MailAttachment> attachments, boolean pastExpiry) {
    public MailboxDetail {
        message = Objects.requireNonNull(message, "message");
        attachments = List.copyOf(Objects.requireNonNull(attachments, "attachments"));
    }
}
