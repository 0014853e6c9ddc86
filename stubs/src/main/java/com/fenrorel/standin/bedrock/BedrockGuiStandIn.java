// Stand-in for the BedrockGUI plugin: forms print to the console and are answered by console lines.
package com.fenrorel.standin.bedrock;

import com.fenrorel.standin.server.StandInPluginMeta;
import com.fenrorel.standin.server.StandInServer;
import it.pintux.life.common.api.BedrockGUIApi;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * The plugin named BedrockGUI. Players marked as Bedrock players can receive forms; each has at most
 * one open form (a new one replaces it), answered once by a button or a close.
 */
public final class BedrockGuiStandIn extends JavaPlugin implements Listener {
    public static final String NAME = "BedrockGUI";

    public record Button(String label, Consumer<Object> onClick) {
    }

    public record Form(String title, String content, List<Button> buttons, Consumer<Object> onClose) {
    }

    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Form> open = new ConcurrentHashMap<>();

    public static StandInPluginMeta meta() {
        return StandInPluginMeta.of(NAME, "standin", BedrockGuiStandIn.class.getName());
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        BedrockGUIApi.setInstance(this);
    }

    @Override
    public void onDisable() {
        BedrockGUIApi.setInstance(null);
        open.clear();
    }

    /** A player's form goes away when they leave. */
    @EventHandler
    void onQuit(PlayerQuitEvent event) {
        open.remove(event.getPlayer().getUniqueId());
    }

    /** Marks (or unmarks) a player as joining from Bedrock. */
    public void setBedrock(UUID playerId, boolean bedrock) {
        if (bedrock) {
            bedrockPlayers.add(playerId);
        } else {
            bedrockPlayers.remove(playerId);
        }
    }

    public boolean isBedrock(UUID playerId) {
        return bedrockPlayers.contains(playerId);
    }

    /** Prints the form for an online player and keeps it open; a failed future when the player is offline. */
    public CompletableFuture<Void> show(UUID playerId, Form form) {
        Player player = isEnabled() ? getServer().getPlayer(playerId) : null;
        if (player == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("no online player " + playerId));
        }
        StandInServer server = (StandInServer) getServer();
        open.put(playerId, form);
        server.print("[" + player.getName() + "] form \"" + form.title() + "\"");
        form.content().lines().forEach(line -> server.print(("  " + line).stripTrailing()));
        for (int i = 0; i < form.buttons().size(); i++) {
            server.print("  " + (i + 1) + ": " + form.buttons().get(i).label().replace("\n", " / "));
        }
        return CompletableFuture.completedFuture(null);
    }

    /** The player presses button n (from 1); false when no form is open or it has no such button. */
    public boolean press(OfflinePlayer player, int n) {
        Form form = open.get(player.getUniqueId());
        if (form == null || n < 1 || n > form.buttons().size()) {
            return false;
        }
        open.remove(player.getUniqueId(), form);
        run(form.buttons().get(n - 1).onClick(), player);
        return true;
    }

    /** The player closes the form without a button; false when none is open. */
    public boolean close(OfflinePlayer player) {
        Form form = open.remove(player.getUniqueId());
        if (form == null) {
            return false;
        }
        run(form.onClose(), player);
        return true;
    }

    /** A failing callback is logged, as the server logs a failing listener. */
    private void run(Consumer<Object> callback, OfflinePlayer player) {
        try {
            callback.accept(null);
        } catch (RuntimeException failure) {
            getLogger().log(Level.SEVERE, "A form callback failed for " + player.getName(), failure);
        }
    }
}
