// Stand-in for the Paper API (org.bukkit.configuration.Configuration), written from the plugin's calls.
package org.bukkit.configuration;

/** A root section that may carry a defaults root. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
