package com.fenrorel.mail.api;

import com.fenrorel.mail.domain.attachment.AttachmentType;

import java.util.Objects;

import org.bukkit.inventory.ItemStack;

/// Caller-owned item attachment. The value is cloned at construction and during access so
/// external callers cannot mutate accepted mail contents afterward.
///
/// @param item non-air item stack to store
public record ItemMailAttachmentRequest(ItemStack item) implements MailAttachmentRequest {

    public ItemMailAttachmentRequest {
        // The stack is cloned before validation, so the checks and the stored value both use a
        // copy the caller can no longer mutate.
        item = Objects.requireNonNull(item, "item").clone();
        if (item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("item attachment must contain a non-air stack");
        }
    }

    @Override
    public ItemStack item() {
        // Every read returns a fresh clone, so callers editing the returned stack never change the
        // stored attachment.
        return item.clone();
    }

    @Override
    public AttachmentType type() {
        return AttachmentType.ITEM;
    }
}
