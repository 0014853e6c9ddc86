/*
 * Connects this plugin's placeholder values to PlaceholderAPI only while PlaceholderAPI is enabled
 * and the integrations.placeholderapi.enabled setting is not false. start builds the integration,
 * subscribes it to plugin enable and disable events, and tries to register at once. Later
 * PlaceholderAPI enable and disable events register or tear down the expansion again. The
 * registered flag and the unregister callback keep at most one live expansion. The Runnable
 * returned by start is the integration itself, and running it stops everything.
 */
package com.fenrorel.mail.placeholder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class OptionalPlaceholderIntegration implements Listener, Runnable {
    private final JavaPlugin plugin;
    private final Function<Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final Set<String> keys;
    /**
     * Holds the close action of the live expansion, and is a no-op when nothing is registered, so
     * disconnect can always run it.
     */
    private Runnable unregister = () -> {};
    private boolean registered;
    private OptionalPlaceholderIntegration(
        JavaPlugin plugin,
        Function<Player, Map<String, String>> values,
        String identifier,
        Set<String> keys,
        Supplier<Map<UUID, Map<String, String>>> offlineValues
    ) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.keys = keys;
        this.offlineValues = offlineValues;
    }
    public static Runnable start(
        JavaPlugin plugin,
        Function<Player, Map<String, String>> values,
        String identifier,
        Set<String> keys
    ) {
        // With no offline supplier the offline map is empty, so offline players resolve only to
        // global values.
        return start(plugin, values, identifier, keys, Map::of);
    }
    public static Runnable start(
        JavaPlugin plugin,
        Function<Player, Map<String, String>> values,
        String identifier,
        Set<String> keys,
        Supplier<Map<UUID, Map<String, String>>> offlineValues
    ) {
        OptionalPlaceholderIntegration integration =
            new OptionalPlaceholderIntegration(
                plugin,
                values,
                identifier,
                keys,
                offlineValues
            );
        // Listeners are registered before the first attempt so that a PlaceholderAPI which enables
        // later is still picked up by onPluginEnable.
        plugin.getServer().getPluginManager().registerEvents(
            integration,
            plugin
        );
        integration.registerIfAvailable();
        return integration;
    }
    @EventHandler public void onPluginEnable(PluginEnableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) {
            registerIfAvailable();
        }
    }
    @EventHandler public void onPluginDisable(PluginDisableEvent event) {
        // Dropping the expansion here resets registered, which lets the next PlaceholderAPI enable
        // event register a fresh one.
        if (event.getPlugin().getName().equals("PlaceholderAPI")) disconnect();
    }
    private void registerIfAvailable() {
        // Skips when already registered, when this plugin is disabled, when the setting is off (a
        // missing key counts as on) or when PlaceholderAPI is not enabled.
        if (
            registered ||
            !plugin.isEnabled() ||
            !plugin.getConfig().getBoolean(
                "integrations.placeholderapi.enabled",
                true
            ) ||
            !plugin.getServer().getPluginManager().isPluginEnabled(
                "PlaceholderAPI"
            )
        ) return;
        try {
            PluginPlaceholderExpansion expansion =
                new PluginPlaceholderExpansion(
                    plugin,
                    values,
                    identifier,
                    keys,
                    offlineValues
                );
            // A refused registration leaves registered false, so the next PlaceholderAPI enable
            // event tries again.
            if (!expansion.register()) {
                plugin.getLogger().warning(
                    "PlaceholderAPI namespace could not register: " + identifier
                );
                return;
            }
            // These are set before start so that, if start throws, disconnect in the catch block
            // still closes the expansion that was just registered.
            unregister = expansion::close;
            registered = true;
            expansion.start();
            plugin.getLogger().info("PlaceholderAPI expansion registered: " +
                identifier);
        } catch (RuntimeException | LinkageError failure) {
            // LinkageError is caught too, so missing or incompatible PlaceholderAPI classes end in
            // a warning rather than an error reaching the server.
            disconnect();
            plugin.getLogger().warning(
                "Optional PlaceholderAPI integration unavailable: " +
                    failure.getClass().getSimpleName()
            );
        }
    }
    private void disconnect() {
        // Close failures are swallowed so the reset below always happens.
        try { unregister.run(); }
        catch (RuntimeException | LinkageError ignored) {}
        unregister = () -> {};
        registered = false;
    }
    @Override public void run() {
        disconnect();
        // Removing the event handlers stops any later PlaceholderAPI enable from registering
        // again.
        HandlerList.unregisterAll(this);
    }
}
