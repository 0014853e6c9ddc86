package com.fenrorel.mail.persistence;

/**
 * Raised when durable state cannot be accessed or represented safely.
 */
public final class MailPersistenceException extends RuntimeException {

    /**
     * Used when state is rejected without an underlying cause, such as a blocked read.
     */
    public MailPersistenceException(String message) {
        super(message);
    }

    public MailPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
