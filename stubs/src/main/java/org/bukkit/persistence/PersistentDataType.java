// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataType), written from the plugin's calls.
package org.bukkit.persistence;

/** P is the stored type, C the type callers see; only STRING exists here. */
public interface PersistentDataType<P, C> {
    /**
     * Unlike Paper's STRING, this one has no type or conversion methods.
     */
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
        @Override
        public String toString() {
            return "STRING";
        }
    };
}
