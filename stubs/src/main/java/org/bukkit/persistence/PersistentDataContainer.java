// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataContainer), written from the plugin's calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Null when absent. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    void remove(NamespacedKey key);

    boolean isEmpty();
}
