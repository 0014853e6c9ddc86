// Stand-in for the Paper API (org.bukkit.command.TabCompleter), written from the plugin's calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
