/*
 * Defines how an item send's selected stacks are removed from the sender's inventory, reporting
 * REMOVED, NOT_REMOVED or AMBIGUOUS; the item send service aborts on NOT_REMOVED and requests
 * recovery on AMBIGUOUS or on an exception.
 */
package com.fenrorel.mail.send.item;

import java.util.Objects;

public interface ItemRemovalGateway {
    RemovalResult remove(ItemSendJournal journal);

    enum RemovalStatus {
        REMOVED,
        NOT_REMOVED,
        AMBIGUOUS
    }

    record RemovalResult(RemovalStatus status, String message) {
        /**
         * A status is required, and a null message becomes an empty string, so callers can pass
         * message on without null checks.
         */
        public RemovalResult {
            status = Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
        }

        public static RemovalResult removed() {
            return new RemovalResult(RemovalStatus.REMOVED, "all selected item stacks were removed");
        }

        public static RemovalResult notRemoved(String message) {
            return new RemovalResult(RemovalStatus.NOT_REMOVED, message);
        }

        public static RemovalResult ambiguous(String message) {
            return new RemovalResult(RemovalStatus.AMBIGUOUS, message);
        }
    }
}
