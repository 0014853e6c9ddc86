// Stand-in for the Paper API (org.bukkit.scheduler.BukkitTask), written from the plugin's calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();

    Plugin getOwner();
}
