// Stand-in for the Paper API (org.bukkit.command.Command), written from the plugin's calls.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
