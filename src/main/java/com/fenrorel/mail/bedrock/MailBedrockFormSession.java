package com.fenrorel.mail.bedrock;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable identity and navigation state for one Bedrock form.
 *
 * <p>The record never carries inventory snapshots or mutable player objects.</p>
 *
 * @param sessionId unique session identifier
 * @param playerId owning player identifier
 * @param screen requested screen
 * @param inboxPage one-based inbox page
 * @param mailId detail target when {@code screen == DETAIL}
 */
record MailBedrockFormSession(
        UUID sessionId,
        UUID playerId,
        MailBedrockFormSession.Screen screen,
        int inboxPage,
        UUID mailId) {

    /** Supported Bedrock form screens. */
    enum Screen {

        /** Paginated inbox. */
        INBOX,

        /** Single-message detail form. */
        DETAIL
    }

    /**
     * Validates immutable session state.
     *
     * @param sessionId unique session identifier
     * @param playerId owning player identifier
     * @param screen target screen
     * @param inboxPage one-based positive inbox page
     * @param mailId message identifier required only for detail
     * @throws IllegalArgumentException when state is incomplete or invalid
     */
    MailBedrockFormSession {
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(screen, "screen");
        // Pages start at 1; the factories clamp lower values, but direct construction with 0 or a
        // negative page throws.
        if (inboxPage < 1) {
            throw new IllegalArgumentException("inboxPage must be positive");
        }
        // Each screen has a strict shape: DETAIL requires a mail id and INBOX forbids one, so
        // mailIdOptional is empty exactly for INBOX.
        if (screen == Screen.DETAIL && mailId == null) {
            throw new IllegalArgumentException("detail session requires mailId");
        }
        if (screen == Screen.INBOX && mailId != null) {
            throw new IllegalArgumentException("inbox session cannot carry mailId");
        }
    }

    /**
     * Creates an inbox session.
     *
     * @param playerId owning player identifier
     * @param page requested page, raised to at least 1
     * @return inbox session
     */
    static MailBedrockFormSession inbox(UUID playerId, int page) {
        // Every call creates a new random session id, so each form gets a distinct identity even
        // for the same page.
        return new MailBedrockFormSession(UUID.randomUUID(), playerId, Screen.INBOX, Math.max(1, page), null);
    }

    /**
     * Creates a detail session.
     *
     * @param playerId owning player identifier
     * @param inboxPage inbox page that opened the detail screen, raised to at least 1
     * @param mailId selected message identifier
     * @return detail session
     */
    static MailBedrockFormSession detail(UUID playerId, int inboxPage, UUID mailId) {
        // Remembers the inbox page so the detail screen can lead back to it; page 0 becomes 1.
        return new MailBedrockFormSession(UUID.randomUUID(), playerId, Screen.DETAIL, Math.max(1, inboxPage), Objects.requireNonNull(mailId, "mailId"));
    }

    /** Returns the detail message identifier when present. */
    Optional<UUID> mailIdOptional() {
        return Optional.ofNullable(mailId);
    }
}
