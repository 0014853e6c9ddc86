// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta), written from the plugin's calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

/** A copy taken from ItemStack.getItemMeta(); changes apply through ItemStack.setItemMeta. */
public interface ItemMeta extends Cloneable {
    /** Null when unset. */
    Component displayName();

    void displayName(Component displayName);

    /** Null when unset. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
