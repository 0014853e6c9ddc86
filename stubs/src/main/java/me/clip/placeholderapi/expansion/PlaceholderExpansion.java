// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi.expansion.PlaceholderExpansion), written from the plugin's calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Serves "%identifier_params%" through the PlaceholderAPI plugin it registers with. */
public abstract class PlaceholderExpansion {
    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    public boolean persist() {
        return false;
    }

    /** Null for an unknown placeholder; player may be null. */
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        return null;
    }

    /** False when PlaceholderAPI is absent or disabled, or refuses the expansion. */
    public boolean register() {
        PlaceholderAPIPlugin placeholderApi = placeholderApi();
        return placeholderApi != null && placeholderApi.isEnabled() && placeholderApi.registerExpansion(this);
    }

    public void unregister() {
        PlaceholderAPIPlugin placeholderApi = placeholderApi();
        if (placeholderApi != null) {
            placeholderApi.unregisterExpansion(this);
        }
    }

    private static PlaceholderAPIPlugin placeholderApi() {
        Server server = Bukkit.getServer();
        Plugin plugin = server == null ? null : server.getPluginManager().getPlugin("PlaceholderAPI");
        return plugin instanceof PlaceholderAPIPlugin placeholderApi ? placeholderApi : null;
    }
}
