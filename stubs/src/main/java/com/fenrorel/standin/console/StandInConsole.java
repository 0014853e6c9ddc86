// Stand-in for the Paper server's console: starts the stand-in server and runs one line per tick.
package com.fenrorel.standin.console;

import com.fenrorel.standin.bedrock.BedrockGuiStandIn;
import com.fenrorel.standin.server.StandInInventoryView;
import com.fenrorel.standin.server.StandInPlayer;
import com.fenrorel.standin.server.StandInPluginMeta;
import com.fenrorel.standin.server.StandInServer;
import com.fenrorel.standin.server.Text;
import com.fenrorel.standin.vault.StandInEconomy;
import com.fenrorel.standin.vault.VaultStandIn;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * The start: a stand-in server in a working folder, the Vault, PlaceholderAPI and BedrockGUI stand-ins,
 * the plugin jars named on the command line, and one line of standard input per tick. See
 * {@link #execute(String)} for the lines.
 */
public final class StandInConsole {
    private static final String MAIL_PLUGIN = "DratariaMail";

    private final StandInServer server;
    private final VaultStandIn vault;
    private final PlaceholderAPIPlugin placeholderApi = new PlaceholderAPIPlugin();
    private final BedrockGuiStandIn bedrockGui = new BedrockGuiStandIn();
    private final Map<String, Consumer<String>> lines = new LinkedHashMap<>();
    private boolean stopped;

    public StandInConsole(Path workDir, PrintStream out, boolean economy) {
        this.server = new StandInServer(workDir, out);
        this.vault = new VaultStandIn(economy);
        server.getPluginManager().addPlugin(vault, VaultStandIn.meta());
        server.getPluginManager().addPlugin(placeholderApi,
                StandInPluginMeta.of("PlaceholderAPI", "standin", PlaceholderAPIPlugin.class.getName()));
        server.getPluginManager().addPlugin(bedrockGui, BedrockGuiStandIn.meta());
        addLine("join", this::join);
        addLine("quit", rest -> server.quit(word(rest, 0, "quit <player>")));
        addLine("op", rest -> setOp(word(rest, 0, "op <player>"), true));
        addLine("deop", rest -> setOp(word(rest, 0, "deop <player>"), false));
        addLine("perm", this::perm);
        addLine("give", this::give);
        addLine("inv", this::inventory);
        addLine("money", this::money);
        addLine("click", this::click);
        addLine("drag", this::drag);
        addLine("view", this::view);
        addLine("tab", this::tab);
        addLine("deliver", this::deliver);
        addLine("papi", this::papi);
        addLine("form", this::form);
        addLine("disable", rest -> switchPlugin(word(rest, 0, "disable <plugin>"), false));
        addLine("enable", rest -> switchPlugin(word(rest, 0, "enable <plugin>"), true));
        addLine("tick", this::tick);
        addLine("stop", rest -> stop());
    }

    /** Adds (or replaces) a console line starting with this word; the handler gets the rest of the line. */
    public void addLine(String word, Consumer<String> handler) {
        lines.put(word.toLowerCase(Locale.ROOT), handler);
    }

    public StandInServer server() {
        return server;
    }

    public VaultStandIn vault() {
        return vault;
    }

    public boolean stopped() {
        return stopped;
    }

    /** Loads a plugin jar (or classes directory); an error line when it cannot. */
    public void load(Path jarOrDir) {
        try {
            server.getPluginManager().loadPlugin(jarOrDir);
        } catch (IllegalArgumentException failure) {
            server.getLogger().log(Level.SEVERE, "Could not load " + jarOrDir + ": " + failure.getMessage());
        }
    }

    /** Enables the stand-in plugins, then the loaded ones (dependencies first). */
    public void start() {
        server.getPluginManager().enablePlugin(vault);
        server.getPluginManager().enablePlugin(placeholderApi);
        server.getPluginManager().enablePlugin(bedrockGui);
        server.getPluginManager().enablePlugins();
    }

    /**
     * Runs one line, then advances one tick. False once stopped. Lines:
     * <pre>
     * join &lt;player&gt; [bedrock] · quit &lt;player&gt; · op|deop &lt;player&gt; · perm &lt;player&gt; &lt;node&gt; true|false|unset
     * give &lt;player&gt; &lt;MATERIAL&gt; [amount] · inv &lt;player&gt; · money &lt;player&gt; [amount]
     * &lt;player&gt; /&lt;command&gt; [args] · /&lt;command&gt; [args] · &lt;player&gt; &lt;text&gt; · tab &lt;player|console&gt; /&lt;command&gt; [args]
     * click &lt;player&gt; &lt;raw slot&gt; · drag &lt;player&gt; &lt;raw slot&gt;... · view &lt;player&gt;
     * deliver &lt;player&gt; &lt;subject&gt; [item &lt;MATERIAL&gt; &lt;amount&gt;]... [money &lt;amount&gt;] [key &lt;idempotency-key&gt;]
     * papi &lt;player&gt; &lt;text&gt; · form &lt;player&gt; &lt;button number&gt;|close
     * enable|disable &lt;plugin&gt; · tick [n] · stop
     * </pre>
     */
    public boolean execute(String line) {
        if (stopped) {
            return false;
        }
        try {
            run(line.stripLeading());
        } catch (LineException refused) {
            server.say(refused.getMessage());
        } catch (RuntimeException failure) {
            server.getLogger().log(Level.SEVERE, "The line '" + line + "' failed", failure);
        }
        if (stopped) {
            return false;
        }
        // Each line advances the server by exactly one tick. A Paper server instead ticks on its
        // own clock, at about twenty ticks a second, whatever the console does.
        server.tick();
        return true;
    }

    private void run(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        int space = line.indexOf(' ');
        String first = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).stripLeading();
        Consumer<String> handler = lines.get(first.toLowerCase(Locale.ROOT));
        if (handler != null) {
            handler.accept(rest);
            return;
        }
        StandInPlayer player = server.player(first);
        if (player == null || rest.isBlank()) {
            server.say("Unknown line: " + line + " (lines: " + String.join(", ", lines.keySet())
                    + ", /<command>, <player> /<command>, <player> <text>)");
            return;
        }
        // A line that begins with an online player's name is sent as that player's chat. A Paper
        // console has no such line and treats text without a known command as an unknown command.
        online(first).chat(rest);
    }

    // ---- lines

    /** With `bedrock` the player joins as a Bedrock player (BedrockGUI forms), else as a Java player. */
    private void join(String rest) {
        String usage = "join <player> [bedrock]";
        String name = word(rest, 0, usage);
        List<String> words = words(rest);
        if (words.size() > 2 || (words.size() == 2 && !words.get(1).equalsIgnoreCase("bedrock"))) {
            throw usage(usage);
        }
        StandInPlayer previous = server.player(name);
        if (previous == null || !previous.isOnline()) {
            bedrockGui.setBedrock(StandInServer.offlineId(name), words.size() == 2);
        }
        server.join(name);
    }

    /** The text with each %identifier_params% filled by PlaceholderAPI for that player. */
    private void papi(String rest) {
        String usage = "papi <player> <text>";
        String name = word(rest, 0, usage);
        int space = rest.indexOf(' ');
        if (space < 0) {
            throw usage(usage);
        }
        if (!placeholderApi.isEnabled()) {
            server.say("PlaceholderAPI is not enabled");
            return;
        }
        OfflinePlayer player = server.getOfflinePlayer(name);
        server.print("[" + name + "] papi: " + placeholderApi.setPlaceholders(player, rest.substring(space + 1).strip()));
    }

    /** The player answers the open BedrockGUI form: a button (from 1) or close. */
    private void form(String rest) {
        String usage = "form <player> <button number>|close";
        StandInPlayer player = online(word(rest, 0, usage));
        String answer = word(rest, 1, usage);
        if (answer.equalsIgnoreCase("close")) {
            if (!bedrockGui.close(player)) {
                server.say(player.getName() + " has no form open");
            }
        } else if (!bedrockGui.press(player, number(answer, usage))) {
            server.say(player.getName() + " has no form open with a button " + answer);
        }
    }

    private void setOp(String name, boolean op) {
        StandInPlayer player = known(name);
        player.setOp(op);
        server.say(player.getName() + (op ? " is now an operator" : " is no longer an operator"));
    }

    private void perm(String rest) {
        String usage = "perm <player> <node> true|false|unset";
        StandInPlayer player = known(word(rest, 0, usage));
        String node = word(rest, 1, usage);
        String value = word(rest, 2, usage).toLowerCase(Locale.ROOT);
        switch (value) {
            case "true", "false" -> player.setPermission(node, Boolean.parseBoolean(value));
            case "unset" -> player.unsetPermission(node);
            default -> throw usage(usage);
        }
        server.say(player.getName() + " " + node + " = " + value);
    }

    private void give(String rest) {
        String usage = "give <player> <MATERIAL> [amount]";
        StandInPlayer player = online(word(rest, 0, usage));
        Material material = Material.matchMaterial(word(rest, 1, usage));
        if (material == null || material.isAir()) {
            server.say("Unknown material: " + word(rest, 1, usage));
            return;
        }
        int amount = words(rest).size() > 2 ? number(word(rest, 2, usage), usage) : 1;
        if (amount < 1) {
            throw usage(usage);
        }
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(new ItemStack(material, amount));
        int left = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
        server.say("Gave " + player.getName() + " " + (amount - left) + " " + material.name()
                + (left > 0 ? " (" + left + " did not fit)" : ""));
    }

    private void inventory(String rest) {
        StandInPlayer player = known(word(rest, 0, "inv <player>"));
        ItemStack[] storage = player.getInventory().getStorageContents();
        List<String> out = new ArrayList<>();
        for (int slot = 0; slot < storage.length; slot++) {
            if (!Text.isEmpty(storage[slot])) {
                out.add("  " + slot + ": " + Text.describe(storage[slot]));
            }
        }
        server.say(player.getName() + "'s inventory:" + (out.isEmpty() ? " empty" : ""));
        out.forEach(server::print);
    }

    private void money(String rest) {
        String usage = "money <player> [amount]";
        String name = word(rest, 0, usage);
        RegisteredServiceProvider<Economy> registration = server.getServicesManager().getRegistration(Economy.class);
        if (registration == null || registration.getProvider() == null) {
            server.say("No economy is registered");
            return;
        }
        Economy economy = registration.getProvider();
        OfflinePlayer player = server.getOfflinePlayer(name);
        if (words(rest).size() > 1) {
            double amount = decimal(word(rest, 1, usage), usage);
            if (!(economy instanceof StandInEconomy standIn)) {
                server.say("The economy " + economy.getName() + " cannot be set from here");
                return;
            }
            standIn.setBalance(player.getUniqueId(), amount);
        }
        server.say(name + "'s balance: " + economy.getBalance(player));
    }

    private void click(String rest) {
        String usage = "click <player> <raw slot>";
        StandInPlayer player = online(word(rest, 0, usage));
        if (!server.click(player, number(word(rest, 1, usage), usage))) {
            server.say(player.getName() + " has no menu open");
        }
    }

    private void drag(String rest) {
        String usage = "drag <player> <raw slot>...";
        List<String> words = words(rest);
        StandInPlayer player = online(word(rest, 0, usage));
        Set<Integer> slots = new LinkedHashSet<>();
        for (String slot : words.subList(1, words.size())) {
            slots.add(number(slot, usage));
        }
        if (slots.isEmpty()) {
            throw usage(usage);
        }
        if (!server.drag(player, slots)) {
            server.say(player.getName() + " has no menu open");
        }
    }

    private void view(String rest) {
        StandInPlayer player = online(word(rest, 0, "view <player>"));
        StandInInventoryView menu = player.openMenu();
        if (menu == null) {
            server.say(player.getName() + " has no menu open");
        } else {
            server.printMenu(player, menu.getTopInventory());
        }
    }

    private void tab(String rest) {
        String usage = "tab <player|console> /<command> [args]";
        String who = word(rest, 0, usage);
        int space = rest.indexOf(' ');
        String command = space < 0 ? "" : rest.substring(space + 1).stripLeading();
        if (!command.startsWith("/")) {
            throw usage(usage);
        }
        CommandSender sender = who.equalsIgnoreCase("console") ? server.getConsoleSender() : online(who);
        List<String> completions = server.tabComplete(sender, command.substring(1));
        server.print("[" + (sender == server.getConsoleSender() ? "console" : sender.getName()) + "] tab: " + completions);
    }

    private void switchPlugin(String name, boolean enable) {
        Plugin plugin = server.getPluginManager().getPlugin(name);
        if (plugin == null) {
            server.say("No plugin named " + name);
        } else if (enable) {
            server.getPluginManager().enablePlugin(plugin);
        } else {
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    private void tick(String rest) {
        String usage = "tick [n]";
        int ticks = words(rest).isEmpty() ? 1 : number(word(rest, 0, usage), usage);
        if (ticks < 1) {
            throw usage(usage);
        }
        // The line's own tick is the last of them.
        for (int i = 1; i < ticks; i++) {
            server.tick();
        }
    }

    private void stop() {
        server.shutdown();
        server.say("Stopped");
        stopped = true;
    }

    /**
     * Another plugin delivers mail through the MailDeliveryService in the services manager, from a
     * system sender named Console. Reflection only: the server does not link against the plugin.
     */
    private void deliver(String rest) {
        String usage = "deliver <player> <subject> [item <MATERIAL> <amount>]... [money <amount>] [key <idempotency-key>]";
        List<String> words = words(rest);
        OfflinePlayer recipient = server.getOfflinePlayer(word(rest, 0, usage));
        if (!recipient.isOnline() && !recipient.hasPlayedBefore()) {
            server.say(words.getFirst() + " has never joined");
            return;
        }
        Plugin mail = server.getPluginManager().getPlugin(MAIL_PLUGIN);
        if (mail == null || !mail.isEnabled()) {
            server.say(MAIL_PLUGIN + " is not enabled");
            return;
        }
        try {
            ClassLoader loader = mail.getClass().getClassLoader();
            Class<?> serviceType = Class.forName("com.fenrorel.mail.api.MailDeliveryService", true, loader);
            Class<?> requestType = Class.forName("com.fenrorel.mail.api.MailDeliveryRequest", true, loader);
            Class<?> senderType = Class.forName("com.fenrorel.mail.domain.SenderIdentity", true, loader);
            Class<?> itemType = Class.forName("com.fenrorel.mail.api.ItemMailAttachmentRequest", true, loader);
            Class<?> currencyType = Class.forName("com.fenrorel.mail.api.CurrencyMailAttachmentRequest", true, loader);
            Class<?> senderKind = Class.forName("com.fenrorel.mail.domain.SenderType", true, loader);

            List<String> subject = new ArrayList<>();
            List<Object> attachments = new ArrayList<>();
            String key = null;
            int index = 1;
            while (index < words.size() && !Set.of("item", "money", "key").contains(words.get(index))) {
                subject.add(words.get(index++));
            }
            while (index < words.size()) {
                String part = words.get(index);
                if (part.equals("item") && index + 2 < words.size()) {
                    Material material = Material.matchMaterial(words.get(index + 1));
                    if (material == null) {
                        server.say("Unknown material: " + words.get(index + 1));
                        return;
                    }
                    ItemStack item = new ItemStack(material, number(words.get(index + 2), usage));
                    attachments.add(itemType.getConstructor(ItemStack.class).newInstance(item));
                    index += 3;
                } else if (part.equals("money") && index + 1 < words.size()) {
                    String currency = ((JavaPlugin) mail).getConfig().getString("currency.currency-id");
                    attachments.add(currencyType.getConstructor(String.class, double.class)
                            .newInstance(currency, decimal(words.get(index + 1), usage)));
                    index += 2;
                } else if (part.equals("key") && index + 1 < words.size()) {
                    key = words.get(index + 1);
                    index += 2;
                } else {
                    throw usage(usage);
                }
            }
            if (subject.isEmpty()) {
                throw usage(usage);
            }
            RegisteredServiceProvider<?> registration = server.getServicesManager().getRegistration(serviceType);
            if (registration == null || registration.getProvider() == null) {
                server.say("No MailDeliveryService is registered");
                return;
            }
            // A system sender named Console; with an idempotency key it also carries the source key
            // "console", since the service scopes keys by source.
            Object sender = key == null
                    ? senderType.getMethod("system", String.class).invoke(null, "Console")
                    : senderType.getConstructor(senderKind, UUID.class, String.class, String.class)
                            .newInstance(systemKind(senderKind), null, "Console", "console");
            Object request = requestType.getConstructor(UUID.class, senderType, String.class, String.class,
                            List.class, Instant.class, Map.class, String.class)
                    .newInstance(recipient.getUniqueId(), sender, String.join(" ", subject), "",
                            attachments, null, Map.of(), key);
            Object result = serviceType.getMethod("deliver", requestType).invoke(registration.getProvider(), request);
            server.say("deliver: " + result);
        } catch (InvocationTargetException failure) {
            server.say("deliver failed: " + failure.getCause());
        } catch (ReflectiveOperationException | LinkageError failure) {
            server.say("deliver failed: " + failure);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object systemKind(Class<?> senderKind) {
        return Enum.valueOf((Class) senderKind, "SYSTEM");
    }

    // ---- parsing

    private static List<String> words(String rest) {
        String trimmed = rest.strip();
        return trimmed.isEmpty() ? List.of() : Arrays.asList(trimmed.split("\\s+"));
    }

    private static String word(String rest, int index, String usage) {
        List<String> words = words(rest);
        if (index >= words.size()) {
            throw usage(usage);
        }
        return words.get(index);
    }

    private static int number(String text, String usage) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException notNumber) {
            throw usage(usage);
        }
    }

    private static double decimal(String text, String usage) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException notNumber) {
            throw usage(usage);
        }
    }

    private StandInPlayer known(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            throw new LineException(name + " has never joined");
        }
        return player;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = known(name);
        if (!player.isOnline()) {
            throw new LineException(name + " is not online");
        }
        return player;
    }

    private static LineException usage(String usage) {
        return new LineException("Usage: " + usage);
    }

    /** A line that cannot run as written; its message is printed. */
    private static final class LineException extends RuntimeException {
        LineException(String message) {
            super(message);
        }
    }

    /** Arguments: [--no-economy] [--dir &lt;workDir&gt;] &lt;plugin jar&gt;... ; lines from standard input until stop or its end. */
    public static void main(String[] args) throws IOException {
        boolean economy = true;
        Path workDir = Path.of("");
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--no-economy" -> economy = false;
                case "--dir" -> {
                    if (++i >= args.length) {
                        System.err.println("--dir needs a folder");
                        System.exit(2);
                    }
                    workDir = Path.of(args[i]);
                }
                default -> jars.add(Path.of(args[i]));
            }
        }
        StandInConsole console = new StandInConsole(workDir, System.out, economy);
        // Plugins come only from the paths given as arguments. A Paper server instead loads the
        // jars in its plugins folder at startup.
        jars.forEach(console::load);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.execute(line)) {
                break;
            }
        }
        console.execute("stop");
        System.out.flush();
        System.exit(0);
    }
}
