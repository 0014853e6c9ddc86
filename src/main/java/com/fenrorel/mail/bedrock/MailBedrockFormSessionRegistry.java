package com.fenrorel.mail.bedrock;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Tracks the single active Mail form session for each player.
 *
 * <p>Activating a replacement session makes any earlier session for that player stale.</p>
 */
final class MailBedrockFormSessionRegistry {

    /**
     * Maps each player to at most one session. All access goes through synchronized methods
     * because HashMap itself is not thread-safe.
     */
    private final Map<UUID, MailBedrockFormSession> active = new HashMap<>();

    /**
     * Activates a session, replacing any previous session for the same player.
     *
     * @param session new active session
     * @return the same session
     * @throws NullPointerException when {@code session} is absent
     */
    synchronized MailBedrockFormSession activate(MailBedrockFormSession session) {
        Objects.requireNonNull(session, "session");
        // Replacing the entry makes the earlier session stale, because isActive compares by
        // reference.
        active.put(session.playerId(), session);
        return session;
    }

    /**
     * Tests whether {@code session} is still the player's active session.
     *
     * @param session session to check
     * @return {@code true} only for a non-stale active session
     * @throws NullPointerException when {@code session} is absent
     */
    synchronized boolean isActive(MailBedrockFormSession session) {
        Objects.requireNonNull(session, "session");
        // Uses reference comparison, so a different session object never counts as active, even
        // one with equal fields.
        return active.get(session.playerId()) == session;
    }

    /**
     * Invalidates {@code session} only when it is still current.
     *
     * @param session session to invalidate
     * @throws NullPointerException when {@code session} is absent
     */
    synchronized void invalidate(MailBedrockFormSession session) {
        Objects.requireNonNull(session, "session");
        // The two-argument remove deletes the entry only if it still maps to this session, so a
        // newer replacement stays active.
        active.remove(session.playerId(), session);
    }

    /**
     * Invalidates the player's active session, if any.
     *
     * @param playerId player identifier
     * @throws NullPointerException when {@code playerId} is absent
     */
    synchronized void clear(UUID playerId) {
        active.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    /** Invalidates all active sessions. */
    synchronized void clear() {
        active.clear();
    }

    /** Returns the number of active sessions. */
    synchronized int size() {
        return active.size();
    }
}
