// Stand-in for the Paper API (org.bukkit.command.CommandSender), written from the plugin's calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** sendMessage(Component) comes from Audience; implementations override it. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
