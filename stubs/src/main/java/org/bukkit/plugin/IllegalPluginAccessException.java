// Stand-in for the Paper API (org.bukkit.plugin.IllegalPluginAccessException), written from the plugin's calls.
package org.bukkit.plugin;

/** Thrown when a disabled plugin uses the server, e.g. to schedule a task. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
