// Stand-in for the Paper server: the console as a command sender.
package com.fenrorel.standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Named CONSOLE, has every permission; messages print as `[console] <text>`. */
public final class StandInConsoleSender implements CommandSender {
    private final StandInServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        // Always true here; Paper's console is an op, so it gets false for nodes declared default
        // false.
        return true;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public void sendMessage(Component message) {
        receive(Text.withClicks(message));
    }

    private void receive(String line) {
        messages.add(line);
        server.print("[console] " + line);
    }

    public List<String> messages() {
        return messages;
    }
}
