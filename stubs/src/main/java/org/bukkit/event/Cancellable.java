// Stand-in for the Paper API (org.bukkit.event.Cancellable), written from the plugin's calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
