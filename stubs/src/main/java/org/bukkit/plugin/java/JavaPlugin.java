// Stand-in for the Paper API (org.bukkit.plugin.java.JavaPlugin), written from the plugin's calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** The server calls init() once, then setEnabled(true); until init() the getters return null. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    /**
     * Paper's constructor throws unless the class was loaded by a plugin class loader; this empty
     * one lets any code create the plugin.
     */
    public JavaPlugin() {
    }

    public final void init(Server server, PluginMeta meta, File dataFolder) {
        if (this.server != null) {
            throw new IllegalStateException("plugin already initialised: " + getName());
        }
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = createLogger(meta.getName());
    }

    /**
     * Sets the flag and runs onEnable (flag true first) or onDisable (flag false after). An
     * exception from onEnable propagates with the flag left true.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        if (enabled) {
            this.enabled = true;
            onEnable();
        } else {
            try {
                onDisable();
            } finally {
                this.enabled = false;
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies the bundled config.yml into the data folder when it is not there yet. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + getName());
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save config.yml to " + file, exception);
        }
    }

    /** The data folder's config.yml (empty when absent), with the bundled one as defaults. */
    public synchronized FileConfiguration getConfig() {
        if (config == null) {
            YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            try (InputStream in = getResource("config.yml")) {
                if (in != null) {
                    YamlConfiguration defaults = new YamlConfiguration();
                    defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    loaded.setDefaults(defaults);
                }
            } catch (IOException | InvalidConfigurationException exception) {
                getLogger().log(Level.SEVERE, "Could not read the bundled config.yml", exception);
            }
            config = loaded;
        }
        return config;
    }

    /** Null unless the server knows the command and it belongs to this plugin. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return meta == null ? null : meta.getName();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    /** Prints "[Name] message" to System.out, prefixed WARN or ERROR, with any stack trace. */
    private static Logger createLogger(String name) {
        // This logger writes only to System.out and not to any server log, and setLevel drops
        // records below INFO.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                String prefix = level >= Level.SEVERE.intValue() ? "ERROR "
                        : level >= Level.WARNING.intValue() ? "WARN " : "";
                synchronized (System.out) {
                    System.out.println(prefix + "[" + name + "] " + formatter.formatMessage(record));
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(System.out);
                    }
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
