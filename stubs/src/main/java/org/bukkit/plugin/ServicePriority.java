// Stand-in for the Paper API (org.bukkit.plugin.ServicePriority), written from the plugin's calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
