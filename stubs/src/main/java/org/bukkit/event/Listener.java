// Stand-in for the Paper API (org.bukkit.event.Listener), written from the plugin's calls.
package org.bukkit.event;

public interface Listener {
}
