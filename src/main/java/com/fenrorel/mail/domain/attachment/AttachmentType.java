/*
 * Discriminator returned by each MailAttachment implementation's type method.
 */
package com.fenrorel.mail.domain.attachment;

public enum AttachmentType {
    ITEM,
    CURRENCY
}
