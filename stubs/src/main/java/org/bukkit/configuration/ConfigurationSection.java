// Stand-in for the Paper API (org.bukkit.configuration.ConfigurationSection), written from the plugin's calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Paths are dotted ("a.b.c"). Getters without an explicit default fall back to the root's
 * defaults; the overloads with a default return it when the key is missing here.
 */
public interface ConfigurationSection {
    /** Keys in insertion (file) order. */
    Set<String> getKeys(boolean deep);

    /** Null when absent. */
    Object get(String path);

    /** Null when absent or not a section. */
    ConfigurationSection getConfigurationSection(String path);

    /** Null when absent; other scalars as their text. */
    String getString(String path);

    String getString(String path, String def);

    /** True only for a Boolean value. */
    boolean isBoolean(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** True only for an Integer value. */
    boolean isInt(String path);

    /** 0 when absent. */
    int getInt(String path);

    int getInt(String path, int def);

    double getDouble(String path);

    /** Empty when absent. */
    List<String> getStringList(String path);

    /** A dotted path creates nested sections; null removes the key. */
    void set(String path, Object value);
}
