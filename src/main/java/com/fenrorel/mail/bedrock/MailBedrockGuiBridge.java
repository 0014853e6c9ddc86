package com.fenrorel.mail.bedrock;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.PluginManager;

/**
 * Plugin-lifecycle owner for the optional BedrockGUI integration.
 *
 * <p>The bridge caches the result of the compatibility probe. BedrockGUI plugin-enable and
 * plugin-disable events refresh the cached result. {@link #canReceiveForms(Player)} creates a dynamic
 * FormPlayer proxy to call the validated {@code BedrockGUIApi.canReceiveForms(FormPlayer)} method.</p>
 */
public final class MailBedrockGuiBridge implements Listener {

    private final boolean configuredEnabled;
    private final PluginManager pluginManager;
    private final Logger logger;

    /**
     * Empty until the first refresh, and empty again after shutdown.
     */
    private Optional<MailBedrockGuiCompatibilityProbe.Result> current = Optional.empty();
    private boolean shutdown;

    /**
     * Creates an unstarted bridge.
     *
     * @param configuredEnabled whether the integration is enabled by configuration
     * @param pluginManager active Bukkit plugin manager
     * @param logger non-null logger
     */
    public MailBedrockGuiBridge(boolean configuredEnabled, PluginManager pluginManager, Logger logger) {
        this.configuredEnabled = configuredEnabled;
        this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Re-runs the compatibility probe.
     *
     * @return current immutable availability result
     * @throws IllegalStateException when called after {@link #shutdown()}
     */
    public synchronized MailBedrockGuiCompatibilityProbe.Result refresh() {
        if (shutdown) {
            throw new IllegalStateException("BedrockGUI bridge is shut down");
        }

        MailBedrockGuiCompatibilityProbe.Result next = MailBedrockGuiCompatibilityProbe.probe(
                configuredEnabled,
                pluginManager);
        MailBedrockGuiCompatibilityProbe.Status previous = current
                .map(MailBedrockGuiCompatibilityProbe.Result::status)
                .orElse(null);
        current = Optional.of(next);
        // A log line is written only when the status changes, so repeated probes with the same
        // outcome stay quiet.
        if (previous != next.status()) {
            logTransition(next);
        }
        return next;
    }

    /**
     * Returns the cached availability without triggering a fresh probe.
     *
     * @return {@code true} only when the most recent probe passed
     */
    public synchronized boolean available() {
        return !shutdown && current.map(MailBedrockGuiCompatibilityProbe.Result::available).orElse(false);
    }

    /**
     * Returns the most recent immutable compatibility result.
     *
     * @return empty until {@link #refresh()} is called or after {@link #shutdown()}
     */
    public synchronized Optional<MailBedrockGuiCompatibilityProbe.Result> current() {
        return shutdown ? Optional.empty() : current;
    }

    /**
     * Delegates to {@code BedrockGUIApi.canReceiveForms(FormPlayer)} using a non-retained dynamic
     * {@code FormPlayer} proxy generated from BedrockGUI's own interface class loader.
     *
     * <p>A reflective failure downgrades this bridge to
     * {@link MailBedrockGuiCompatibilityProbe.Status#INCOMPATIBLE}.</p>
     *
     * @param player Bukkit player candidate
     * @return {@code true} only when the compatible API accepts the player
     * @throws NullPointerException when {@code player} is absent
     */
    public boolean canReceiveForms(Player player) {
        Objects.requireNonNull(player, "player");
        MailBedrockGuiCompatibilityProbe.Result snapshot;
        synchronized (this) {
            // The snapshot is taken under the lock, but the reflective call below runs outside it,
            // so a long BedrockGUI call does not block other bridge methods.
            if (shutdown || current.isEmpty() || !current.orElseThrow().available()) {
                return false;
            }
            snapshot = current.orElseThrow();
        }

        // orElseThrow cannot fail here, because an AVAILABLE result always holds both the surface
        // and the instance.
        MailBedrockGuiCompatibilityProbe.ApiSurface surface = snapshot.surface().orElseThrow();
        Object api = snapshot.apiInstance().orElseThrow();
        // A new proxy is built for each call and not kept, so no player reference outlives the
        // call.
        Object formPlayer = MailBedrockFormPlayerProxy.create(surface.formPlayerClass(), player);
        try {
            Object result = surface.canReceiveForms().invoke(api, formPlayer);
            // Any non-Boolean or null return counts as a refusal.
            return result instanceof Boolean accepted && accepted;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            // A failure here also clears the cached surface, so later calls return false until a
            // refresh.
            markIncompatible("BedrockGUI canReceiveForms failed: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Permanently invalidates the cached BedrockGUI surface for plugin shutdown.
     */
    public synchronized void shutdown() {
        shutdown = true;
        // Clearing current together with the shutdown flag releases the reflective handles from
        // the old plugin instance.
        current = Optional.empty();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        // isShutdown is read outside refresh's own lock, and refresh checks again and throws if
        // shutdown happens in between.
        if (!configuredEnabled || isShutdown() || !isBedrockGui(event.getPlugin().getName())) {
            return;
        }
        refresh();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public synchronized void onPluginDisable(PluginDisableEvent event) {
        if (shutdown || !isBedrockGui(event.getPlugin().getName())) {
            return;
        }
        MailBedrockGuiCompatibilityProbe.Result unavailable = MailBedrockGuiCompatibilityProbe.Result.unavailable(
                MailBedrockGuiCompatibilityProbe.Status.PLUGIN_DISABLED,
                "BedrockGUI was disabled; native Mail forms are unavailable.");
        current = Optional.of(unavailable);
        logTransition(unavailable);
    }

    /**
     * Does nothing after shutdown, so a late failure cannot re-fill the cache.
     */
    private synchronized void markIncompatible(String detail) {
        if (shutdown) {
            return;
        }
        MailBedrockGuiCompatibilityProbe.Result unavailable = MailBedrockGuiCompatibilityProbe.Result.unavailable(
                MailBedrockGuiCompatibilityProbe.Status.INCOMPATIBLE,
                detail);
        current = Optional.of(unavailable);
        logTransition(unavailable);
    }

    private synchronized boolean isShutdown() {
        return shutdown;
    }

    private void logTransition(MailBedrockGuiCompatibilityProbe.Result result) {
        switch (result.status()) {
            case AVAILABLE -> logger.info("BedrockGUI integration compatibility probe passed.");
            case INCOMPATIBLE -> logger.warning(result.detail());
            case PLUGIN_DISABLED -> logger.info("BedrockGUI integration is unavailable because the plugin is disabled.");
            case PLUGIN_ABSENT -> logger.fine("BedrockGUI integration is unavailable because the plugin is absent.");
            case DISABLED_BY_CONFIG -> logger.fine("BedrockGUI integration is disabled by configuration.");
        }
    }

    private static boolean isBedrockGui(String pluginName) {
        return MailBedrockGuiCompatibilityProbe.PLUGIN_NAME.equals(pluginName);
    }
}
