// Stand-in for the Paper API (io.papermc.paper.plugin.configuration.PluginMeta), written from the plugin's calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
