// Stand-in for the Paper API (org.bukkit.plugin.PluginManager), written from the plugin's calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    void enablePlugin(Plugin plugin);

    /** Calls onDisable and drops the plugin's listeners and tasks. */
    void disablePlugin(Plugin plugin);

    /** Null when absent. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);
}
