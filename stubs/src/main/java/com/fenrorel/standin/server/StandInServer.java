// Stand-in for the Paper server: the Server (players, commands, menus, chat) in memory on one main thread.
package com.fenrorel.standin.server;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * No world, network or clients: players, plugins, commands, menus and a scheduler in memory. The main
 * thread is the one that created the server; creating it points the static Bukkit accessors at it.
 * Everything it prints goes to one stream.
 */
public final class StandInServer implements Server {
    static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command.";
    static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";
    static final String INTERNAL_ERROR = "An internal error occurred while attempting to perform this command";

    /** A command from a plugin.yml, with what the server checks before calling its executor. */
    record RegisteredCommand(PluginCommand command, StandInPluginMeta.CommandMeta meta) {
    }

    private final Path workDir;
    private final PrintStream out;
    private final Thread mainThread;
    private final Logger logger;
    private final StandInPermissions permissions = new StandInPermissions();
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInScheduler scheduler;
    private final StandInConsoleSender console;
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, RegisteredCommand> commands = new ConcurrentHashMap<>();
    private final AtomicInteger chatThreads = new AtomicInteger();

    public StandInServer(Path workDir, PrintStream out) {
        this.workDir = workDir.toAbsolutePath();
        this.out = out;
        this.mainThread = Thread.currentThread();
        this.logger = StandInLogHandler.logger("Server", out);
        this.pluginManager = new StandInPluginManager(this);
        this.scheduler = new StandInScheduler(this);
        this.console = new StandInConsoleSender(this);
        // Handlers are static; a server started earlier in this process may have left some behind.
        HandlerList.unregisterAll();
        Bukkit.setServer(this);
    }

    // ---- what the plugins call

    @Override
    public StandInPlayer getPlayer(UUID id) {
        synchronized (players) {
            StandInPlayer player = players.get(id);
            return player != null && player.isOnline() ? player : null;
        }
    }

    /** Never null: a player who joined once, else one that is neither online nor played before. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        synchronized (players) {
            StandInPlayer player = players.get(id);
            return player != null ? player : new StandInOfflinePlayer(id, null);
        }
    }

    /** Never null: a player who joined once under that name (any case), else an unknown one. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = player(name);
        return player != null ? player : new StandInOfflinePlayer(offlineId(name), name);
    }

    /** A player who joined once under that name (any case), else null. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return player(name);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (players) {
            return players.values().stream().filter(StandInPlayer::isOnline).toList();
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** A chest menu of 9 to 54 slots (a multiple of 9); getHolder() gives back this holder. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    /** By name or alias, ignoring case; null when no plugin.yml declares it. */
    @Override
    public PluginCommand getPluginCommand(String name) {
        RegisteredCommand registered = commands.get(name.toLowerCase(Locale.ROOT));
        return registered == null ? null : registered.command();
    }

    // ---- the server's own parts

    public Path workDir() {
        return workDir;
    }

    public StandInConsoleSender getConsoleSender() {
        return console;
    }

    StandInPermissions permissions() {
        return permissions;
    }

    PrintStream out() {
        return out;
    }

    /** Prints one line to the output. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    /** Prints a line of the server's own, as `[Server] <text>`. */
    public void say(String text) {
        logger.info(text);
    }

    /** Advances the scheduler one tick. */
    public void tick() {
        scheduler.tick();
    }

    /** Disables every plugin (last enabled first), then releases their class loaders. */
    public void shutdown() {
        pluginManager.disablePlugins();
        pluginManager.closeLoaders();
    }

    // ---- players

    /** The UUID a name gets on this server, the same every time. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player who joined once (the latest session), by name ignoring case, online or not; or null. */
    public StandInPlayer player(String name) {
        synchronized (players) {
            StandInPlayer exact = players.get(offlineId(name));
            if (exact != null) {
                return exact;
            }
            return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                    .findFirst().orElse(null);
        }
    }

    /**
     * The player joins (PlayerJoinEvent), with the same UUID every time for the name, as a new player
     * object that keeps op, permissions and inventory of the previous session.
     */
    public StandInPlayer join(String name) {
        UUID id = offlineId(name);
        StandInPlayer player;
        synchronized (players) {
            StandInPlayer previous = players.get(id);
            // A second login returns the player already online; Paper instead kicks the existing
            // session for logging in from another location.
            if (previous != null && previous.isOnline()) {
                say(previous.getName() + " is already online");
                return previous;
            }
            player = new StandInPlayer(this, id, name);
            if (previous != null) {
                player.takeOver(previous);
            }
            player.setOnline(true);
            players.put(id, player);
        }
        say(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves: the open menu closes, PlayerQuitEvent fires, then the player is offline. */
    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null || !player.isOnline()) {
            say(name + " is not online");
            return;
        }
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        say(player.getName() + " left the game");
    }

    /**
     * What a player types: `/command args` runs a command, other text is chat. Chat fires AsyncChatEvent
     * on a thread of its own (waited for); if not cancelled it goes to every online player as `<Name> text`.
     */
    public void chat(StandInPlayer player, String message) {
        if (message.startsWith("/")) {
            if (isPrimaryThread()) {
                dispatchCommand(player, message.substring(1));
            } else {
                scheduler.runServerTask(() -> dispatchCommand(player, message.substring(1)));
            }
            return;
        }
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(message));
        if (isPrimaryThread()) {
            Thread thread = new Thread(() -> pluginManager.callEvent(event),
                    "Async Chat Thread - #" + chatThreads.getAndIncrement());
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        } else {
            pluginManager.callEvent(event);
        }
        // Paper renders the line with the event's renderer for each of its viewers, console
        // included; here it is always `<Name> text` to online players.
        if (!event.isCancelled()) {
            Component line = Component.text("<" + player.getName() + "> ").append(event.message());
            getOnlinePlayers().forEach(online -> online.sendMessage(line));
        }
    }

    // ---- commands

    void registerCommand(Plugin plugin, StandInPluginMeta.CommandMeta meta) {
        RegisteredCommand registered = new RegisteredCommand(new PluginCommand(meta.name(), plugin), meta);
        // The first plugin to claim a name or alias keeps it. Bukkit also registers each command
        // under a prefix of its plugin's name, which this map never holds.
        commands.putIfAbsent(meta.name().toLowerCase(Locale.ROOT), registered);
        meta.aliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), registered));
    }

    void unregisterCommands(Plugin plugin) {
        commands.values().removeIf(registered -> registered.command().getPlugin() == plugin);
    }

    /**
     * Runs `command args` (no slash) for a sender: unknown command, or missing permission, gives the
     * server's message; otherwise the plugin's executor runs. False when no such command.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0];
        RegisteredCommand registered = commands.get(label.toLowerCase(Locale.ROOT));
        if (registered == null) {
            sender.sendMessage(Component.text(UNKNOWN_COMMAND));
            return false;
        }
        PluginCommand command = registered.command();
        String permission = registered.meta().permission();
        if (permission != null && !sender.hasPermission(permission)) {
            String message = registered.meta().permissionMessage();
            message = message == null ? NO_PERMISSION : message.replace("<permission>", permission);
            if (!message.isEmpty()) {
                sender.sendMessage(Component.text(message, NamedTextColor.RED));
            }
            return true;
        }
        if (!command.getPlugin().isEnabled()) {
            logger.severe("Cannot execute command '" + label + "' in plugin " + command.getPlugin().getName()
                    + " - plugin is disabled.");
            sender.sendMessage(Component.text(INTERNAL_ERROR, NamedTextColor.RED));
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            CommandExecutor executor = command.getExecutor();
            boolean handled = executor != null && executor.onCommand(sender, command, label, args);
            String usage = registered.meta().usage();
            if (!handled && usage != null && !usage.isEmpty()) {
                sender.sendMessage(usage.replace("<command>", label));
            }
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getName(), failure);
            sender.sendMessage(Component.text(INTERNAL_ERROR, NamedTextColor.RED));
        }
        return true;
    }

    /**
     * Tab completion of `command args` (no slash; a trailing space completes a new empty argument):
     * the command's tab completer, else online player names; command names for the first word.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 1) {
            String prefix = parts[0].toLowerCase(Locale.ROOT);
            return commands.keySet().stream().filter(name -> name.startsWith(prefix)).sorted().toList();
        }
        RegisteredCommand registered = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (registered == null || !registered.command().getPlugin().isEnabled()) {
            return List.of();
        }
        String permission = registered.meta().permission();
        if (permission != null && !sender.hasPermission(permission)) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> completions = null;
        TabCompleter completer = registered.command().getTabCompleter();
        try {
            if (completer != null) {
                completions = completer.onTabComplete(sender, registered.command(), parts[0], args);
            }
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + commandLine
                    + "' in plugin " + registered.command().getPlugin().getName(), failure);
            return List.of();
        }
        if (completions == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            completions = getOnlinePlayers().stream().map(StandInPlayer::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        return completions;
    }

    // ---- menus

    /** Prints a menu: `[<player>] menu "<title>" (<size> slots)`, then one line per non-empty slot. */
    public void printMenu(StandInPlayer player, Inventory inventory) {
        Component title = inventory instanceof StandInInventory standIn ? standIn.title() : Component.empty();
        List<String> lines = new ArrayList<>();
        lines.add("[" + player.getName() + "] menu \"" + Text.plain(title) + "\" (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!Text.isEmpty(item)) {
                lines.add("  " + slot + ": " + Text.describe(item));
            }
        }
        synchronized (out) {
            lines.forEach(out::println);
        }
    }

    /**
     * The player clicks a raw slot of the open menu (InventoryClickEvent). Unless cancelled, an item in
     * that slot is taken off it (and goes nowhere). False when no menu is open.
     */
    public boolean click(StandInPlayer player, int rawSlot) {
        StandInInventoryView view = player.openMenu();
        if (view == null) {
            return false;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            StandInInventoryView.Slot slot = view.slot(rawSlot);
            if (slot != null && !Text.isEmpty(slot.inventory().getItem(slot.index()))) {
                // In Paper an uncancelled click moves the item to the cursor; here it is deleted.
                slot.inventory().setItem(slot.index(), null);
                print("[" + player.getName() + "] (item taken)");
            }
        }
        return true;
    }

    /** The player drags across raw slots of the open menu (InventoryDragEvent); nothing is placed. False when no menu is open. */
    public boolean drag(StandInPlayer player, Set<Integer> rawSlots) {
        StandInInventoryView view = player.openMenu();
        if (view == null) {
            return false;
        }
        pluginManager.callEvent(new InventoryDragEvent(view, rawSlots));
        return true;
    }
}
