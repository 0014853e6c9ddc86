// Stand-in for the Paper API (org.bukkit.configuration.serialization.ConfigurationSerializable), written from the plugin's calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Saved by YamlConfiguration as a map tagged with "==" and the class name. */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
