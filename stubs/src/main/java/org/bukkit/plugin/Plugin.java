// Stand-in for the Paper API (org.bukkit.plugin.Plugin), written from the plugin's calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();

    String getName();

    boolean isEnabled();

    PluginMeta getPluginMeta();
}
