/*
 * Validated description of who sent a mail: PLAYER senders must carry a senderId, other types may
 * omit it, and sourceKey is optional.
 */
package com.fenrorel.mail.domain;

import java.util.Objects;
import java.util.UUID;

public record SenderIdentity(
        SenderType type,
        UUID senderId,
        String displayName,
        String sourceKey) {

    public SenderIdentity {
        type = Objects.requireNonNull(type, "type");
        displayName = normalizeRequired(displayName, "displayName");
        // Blank or whitespace-only source keys are stored as null, so callers only need a null
        // check.
        sourceKey = normalizeOptional(sourceKey);
        if (type == SenderType.PLAYER && senderId == null) {
            throw new IllegalArgumentException("PLAYER sender requires senderId");
        }
    }

    /**
     * playerId is null-checked here, so a missing id fails with the name playerId instead of the
     * constructor's PLAYER message.
     */
    public static SenderIdentity player(UUID playerId, String displayName) {
        return new SenderIdentity(SenderType.PLAYER, Objects.requireNonNull(playerId, "playerId"), displayName, null);
    }

    public static SenderIdentity system(String displayName) {
        return new SenderIdentity(SenderType.SYSTEM, null, displayName, null);
    }

    public static SenderIdentity plugin(String displayName, String sourceKey) {
        return new SenderIdentity(SenderType.PLUGIN, null, displayName, sourceKey);
    }

    /**
     * Unlike player, npcId is not required; the constructor accepts a null id for NPC senders.
     */
    public static SenderIdentity npc(UUID npcId, String displayName, String sourceKey) {
        return new SenderIdentity(SenderType.NPC, npcId, displayName, sourceKey);
    }

    /**
     * Trims, then rejects an empty result, so "  Bob " is stored as "Bob".
     */
    private static String normalizeRequired(String value, String name) {
        String normalized = Objects.requireNonNull(value, name).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return normalized;
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
