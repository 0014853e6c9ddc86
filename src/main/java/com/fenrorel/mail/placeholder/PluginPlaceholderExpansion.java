/*
 * A PlaceholderAPI expansion that answers requests from a PlaceholderSnapshot instead of calling
 * the value functions on each request. start fills the snapshot at once and then refreshes it on a
 * repeating server task. onRequest only reads the snapshot. close cancels the task, empties the
 * snapshot and unregisters from PlaceholderAPI.
 */
package com.fenrorel.mail.placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginPlaceholderExpansion extends PlaceholderExpansion {
    private final JavaPlugin plugin;
    private final Function<Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final PlaceholderSnapshot snapshot;
    private BukkitTask task;
    private boolean warned;
    public PluginPlaceholderExpansion(
        JavaPlugin plugin,
        Function<Player, Map<String, String>> values,
        String identifier,
        Set<String> keys,
        Supplier<Map<UUID, Map<String, String>>> offlineValues
    ) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.snapshot = new PlaceholderSnapshot(keys);
        this.offlineValues = offlineValues;
    }
    @Override public @NotNull String getIdentifier() { return identifier; }
    @Override public @NotNull String getAuthor() { return "Example Author"; }
    @Override public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }
    /**
     * Returning true asks PlaceholderAPI to keep this expansion across its own reloads.
     */
    @Override public boolean persist() { return true; }
    public void start() {
        refresh();
        // The first run comes after 1 tick and then every 100 ticks, about five seconds at the
        // normal 20 ticks per second, on the main server thread.
        task = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::refresh,
            1L,
            100L
        );
    }
    private void refresh() {
        try {
            // A null player asks the value function for the global values. Map.copyOf throws on
            // null keys or values, which lands in the catch below.
            Map<String, String> global = Map.copyOf(values.apply(null));
            Map<UUID, Map<String, String>> players = new HashMap<>();
            // Offline entries are added first so that an online player's fresh values replace them
            // under the same UUID.
            offlineValues.get().forEach((id, data) ->
                players.put(id, Map.copyOf(data)));
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                try {
                    players.put(
                        player.getUniqueId(),
                        Map.copyOf(values.apply(player))
                    );
                } catch (RuntimeException ignored) {}
            }
            snapshot.replace(global, players);
            // Resetting the flag re-arms the warning for the next run of failures.
            warned = false;
        } catch (RuntimeException failure) {
            // A failed global or offline read blanks every placeholder instead of serving stale
            // values. The warning is logged once per unbroken run of failures.
            snapshot.clear();
            if (!warned) plugin.getLogger().warning(
                "Placeholder snapshot unavailable: " + identifier
            );
            warned = true;
        }
    }
    @Override public @Nullable String onRequest(
        OfflinePlayer player,
        @NotNull String params
    ) {
        return snapshot.lookup(player == null ? null : player.getUniqueId(),
            params);
    }
    public void close() {
        if (task != null) { task.cancel(); task = null; }
        snapshot.clear();
        unregister();
    }
}
