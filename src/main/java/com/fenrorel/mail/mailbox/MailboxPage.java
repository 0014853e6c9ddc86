package com.fenrorel.mail.mailbox;

import java.util.List;
import java.util.Objects;

/**
 * One page of a recipient's visible mail. page is the page actually returned after clamping, and
 * totalMessages and unreadCount cover the whole mailbox, not only this page.
 */
public record MailboxPage(
        List<MailboxSummary> entries,
        int page,
        int totalPages,
        int totalMessages,
        int unreadCount
) {
    public MailboxPage {
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
    }

    public boolean hasPreviousPage() {
        return page > 1;
    }

    public boolean hasNextPage() {
        return page < totalPages;
    }
}
