package com.fenrorel.mail.mailbox;

import java.util.Optional;
import java.util.UUID;

/**
 * The recipient's own view of their mail. Every method is scoped to recipientId: mail of another
 * player answers exactly like mail that does not exist.
 *
 * Reads let a MailPersistenceException escape, so a repository that failed to load is never shown
 * as an empty mailbox. Mutations report every outcome, a failed save included, as a result
 * instead of throwing.
 */
public interface MailboxService {

    /**
     * The page number is clamped to 1..last page, so callers may pass 0 or a page past the end.
     */
    MailboxPage inbox(UUID recipientId, int page, int pageSize);

    /**
     * A pure read; it does not mark the mail read.
     */
    Optional<MailboxDetail> detail(UUID recipientId, UUID mailId);

    MailboxMutationResult markRead(UUID recipientId, UUID mailId);

    MailboxMutationResult markUnread(UUID recipientId, UUID mailId);

    /**
     * Tombstones the mail once every attachment is safely claimed.
     */
    MailboxMutationResult delete(UUID recipientId, UUID mailId);
}
