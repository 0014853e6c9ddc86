// Stand-in for the Paper API (the server's PersistentDataContainer implementation), written from the plugin's calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values keyed by "namespace:key"; only STRING values exist, so they save as text. */
final class StandInPersistentDataContainer implements PersistentDataContainer {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(type, "type");
        // Unlike the real container, which converts a value through the given type, this stores
        // the value as it is, so anything other than a String fails the cast with
        // ClassCastException.
        values.put(key.asString(), (String) Objects.requireNonNull(value, "value"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Objects.requireNonNull(type, "type");
        // The type is only null-checked, never matched against the stored value.
        return (C) values.get(key.asString());
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key.asString());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key.asString());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    Map<String, Object> serialize() {
        return new LinkedHashMap<>(values);
    }

    static StandInPersistentDataContainer deserialize(Map<?, ?> map) {
        StandInPersistentDataContainer container = new StandInPersistentDataContainer();
        map.forEach((key, value) -> container.values.put(String.valueOf(key), String.valueOf(value)));
        return container;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInPersistentDataContainer that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
