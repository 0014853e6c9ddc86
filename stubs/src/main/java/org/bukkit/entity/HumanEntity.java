// Stand-in for the Paper API (org.bukkit.entity.HumanEntity), written from the plugin's calls.
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
}
