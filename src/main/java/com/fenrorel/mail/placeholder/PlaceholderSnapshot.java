/*
 * Holds immutable copies of the global and per-player placeholder values behind one volatile
 * reference. A refresh swaps in the whole state at once, so a lookup from any thread sees either
 * the old state or the new one.
 */
package com.fenrorel.mail.placeholder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlaceholderSnapshot {
    private record State(
        Map<String, String> global,
        Map<UUID, Map<String, String>> players
    ) {}
    private final Set<String> keys;
    private volatile State current = new State(Map.of(), Map.of());
    public PlaceholderSnapshot(Set<String> keys) {
        // Only lower-case keys can ever match, because lookup lower-cases the requested name
        // before checking this set.
        this.keys = Set.copyOf(keys);
    }
    public void replace(
        Map<String, String> global,
        Map<UUID, Map<String, String>> players
    ) {
        Map<UUID, Map<String, String>> frozen = new HashMap<>();
        players.forEach((id, values) ->
            frozen.put(id, Map.copyOf(values)));
        current = new State(Map.copyOf(global), Map.copyOf(frozen));
    }
    /**
     * Unknown names give null. A known name returns the player's value, then the global value,
     * then an empty string. Example: with keys {unread} and no player entry, UNREAD becomes unread
     * and returns the global value or "".
     */
    public String lookup(UUID playerId, String identifier) {
        if (identifier == null) return null;
        String key = identifier.toLowerCase(Locale.ROOT);
        if (!keys.contains(key)) return null;
        // The state is read once so that both maps come from the same refresh.
        State state = current;
        if (playerId != null) {
            String value = state.players()
                .getOrDefault(playerId, Map.of()).get(key);
            if (value != null) return value;
        }
        return state.global().getOrDefault(key, "");
    }
    public void clear() { current = new State(Map.of(), Map.of()); }
}
