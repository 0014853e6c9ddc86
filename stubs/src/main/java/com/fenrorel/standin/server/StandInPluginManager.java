// Stand-in for the Paper server: the PluginManager (plugin loading, enable/disable, events).
package com.fenrorel.standin.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.Level;

/**
 * Loads plugins from a jar or a classes directory (plugin.yml, main class in a class loader of its own,
 * data folder plugins/<name>/), enables them dependencies first, and disables them dropping their
 * listeners, tasks and services. Events go through HandlerList.
 */
public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<JavaPlugin> loadOrder = new CopyOnWriteArrayList<>();
    private final Map<String, JavaPlugin> byName = new ConcurrentHashMap<>();
    private final Map<Plugin, StandInPluginMeta> metas = new ConcurrentHashMap<>();
    private final Map<Plugin, URLClassLoader> loaders = new ConcurrentHashMap<>();
    private final Set<Plugin> started = ConcurrentHashMap.newKeySet();
    private final List<Plugin> enableOrder = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Loads a plugin jar or classes directory; IllegalArgumentException when it cannot. */
    public JavaPlugin loadPlugin(Path jarOrDir) {
        if (!Files.exists(jarOrDir)) {
            throw new IllegalArgumentException(jarOrDir + " does not exist");
        }
        URLClassLoader loader = null;
        try {
            loader = new URLClassLoader(new URL[]{jarOrDir.toUri().toURL()}, StandInPluginManager.class.getClassLoader());
            URL description = loader.findResource("plugin.yml");
            if (description == null) {
                throw new IllegalArgumentException(jarOrDir + " has no plugin.yml");
            }
            StandInPluginMeta meta = StandInPluginMeta.read(description.openStream());
            if (getPlugin(meta.getName()) != null) {
                throw new IllegalArgumentException("a plugin named " + meta.getName() + " is already loaded");
            }
            Class<?> main = Class.forName(meta.getMainClass(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new IllegalArgumentException("main class " + main.getName() + " does not extend JavaPlugin");
            }
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            loaders.put(plugin, loader);
            addPlugin(plugin, meta);
            return plugin;
        } catch (IOException | ReflectiveOperationException | LinkageError | RuntimeException failure) {
            close(loader);
            if (failure instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) failure;
            }
            throw new IllegalArgumentException("could not load " + jarOrDir + ": " + failure, failure);
        }
    }

    /** Adds a plugin created by the server itself (the stand-in plugins), as if loaded. */
    public void addPlugin(JavaPlugin plugin, StandInPluginMeta meta) {
        File dataFolder = server.workDir().resolve("plugins").resolve(meta.getName()).toFile();
        plugin.init(server, meta, dataFolder);
        // The plugin's log goes to the server's output, as every line of the server does.
        Logger log = plugin.getLogger();
        for (Handler handler : log.getHandlers()) {
            log.removeHandler(handler);
        }
        log.addHandler(new StandInLogHandler(meta.getName(), server.out()));
        metas.put(plugin, meta);
        byName.put(key(meta.getName()), plugin);
        loadOrder.add(plugin);
        meta.commands().forEach(command -> server.registerCommand(plugin, command));
        server.permissions().declare(meta.getName(), meta.permissions(), server.getLogger());
    }

    private void unload(JavaPlugin plugin) {
        StandInPluginMeta meta = metas.remove(plugin);
        byName.remove(key(meta.getName()));
        loadOrder.remove(plugin);
        server.unregisterCommands(plugin);
        server.permissions().forget(meta.getName());
        close(loaders.remove(plugin));
    }

    public StandInPluginMeta meta(Plugin plugin) {
        return metas.get(plugin);
    }

    /** Every plugin, in load order. */
    public List<JavaPlugin> plugins() {
        return List.copyOf(loadOrder);
    }

    /**
     * Enables every plugin not yet started, depend and softdepend first. One whose hard dependency is
     * missing is not loaded (an error line says so).
     */
    public void enablePlugins() {
        List<JavaPlugin> pending = new ArrayList<>(loadOrder.stream().filter(plugin -> !started.contains(plugin)).toList());
        boolean dropped = true;
        while (dropped) {
            dropped = false;
            for (JavaPlugin plugin : pending) {
                String missing = metas.get(plugin).depend().stream()
                        .filter(name -> getPlugin(name) == null).findFirst().orElse(null);
                if (missing != null) {
                    server.getLogger().severe("Could not load '" + plugin.getName() + "': missing dependency " + missing);
                    pending.remove(plugin);
                    unload(plugin);
                    dropped = true;
                    break;
                }
            }
        }
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream()
                    .filter(plugin -> dependencies(plugin).stream()
                            .noneMatch(name -> pending.stream().anyMatch(other -> other != plugin
                                    && other.getName().equalsIgnoreCase(name))))
                    .findFirst().orElse(pending.getFirst());
            pending.remove(next);
            enablePlugin(next);
        }
    }

    private List<String> dependencies(Plugin plugin) {
        StandInPluginMeta meta = metas.get(plugin);
        List<String> all = new ArrayList<>(meta.depend());
        all.addAll(meta.softDepend());
        return all;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        started.add(plugin);
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            enableOrder.remove(plugin);
            enableOrder.add(plugin);
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    /** setEnabled(false) (runs onDisable), PluginDisableEvent, then its tasks, services and listeners go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        // PluginDisableEvent fires here after onDisable has run. Bukkit and Paper call it before
        // setEnabled(false), while the plugin still reads as enabled.
        callEvent(new PluginDisableEvent(plugin));
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        enableOrder.remove(plugin);
    }

    /** Disables every enabled plugin, last enabled first. */
    public void disablePlugins() {
        List<Plugin> order = new ArrayList<>(enableOrder);
        // Bukkit disables plugins in reverse load order. Here they go in reverse enable order, and
        // then any plugin still enabled is disabled in load order.
        for (int i = order.size() - 1; i >= 0; i--) {
            disablePlugin(order.get(i));
        }
        loadOrder.stream().filter(Plugin::isEnabled).forEach(this::disablePlugin);
    }

    /** Closes the plugins' class loaders (after disabling them). */
    void closeLoaders() {
        loaders.values().forEach(StandInPluginManager::close);
        loaders.clear();
    }

    private static void close(URLClassLoader loader) {
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        HandlerList.register(listener, plugin);
    }

    /** Asynchronous events only off the main thread, the others only on it. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getClass().getSimpleName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getClass().getSimpleName() + " may only be triggered synchronously.");
        }
        HandlerList.call(event);
    }

    /** By name, ignoring case; null when absent. */
    @Override
    public Plugin getPlugin(String name) {
        return byName.get(key(name));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
