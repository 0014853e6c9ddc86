// Stand-in for the Paper API (the server's ItemMeta implementation), written from the plugin's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Display name, lore and persistent data. Lives beside ItemStack, which creates it. Names and lore
 * are saved as plain text and come back as Component.text, without colours or decorations.
 */
final class StandInItemMeta implements ItemMeta {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private Component displayName;
    private List<Component> lore;
    private StandInPersistentDataContainer container = new StandInPersistentDataContainer();

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    boolean isEmpty() {
        return displayName == null && lore == null && container.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", PLAIN.serialize(displayName));
        }
        if (lore != null) {
            map.put("lore", lore.stream().map(PLAIN::serialize).toList());
        }
        if (!container.isEmpty()) {
            map.put("persistent-data", container.serialize());
        }
        return map;
    }

    /**
     * Keys other than these three are ignored, whereas Paper's meta also reads enchantments, flags
     * and other item properties.
     */
    static StandInItemMeta deserialize(Map<?, ?> map) {
        StandInItemMeta meta = new StandInItemMeta();
        Object name = map.get("display-name");
        if (name != null) {
            meta.displayName = Component.text(String.valueOf(name));
        }
        Object lore = map.get("lore");
        if (lore instanceof List<?> lines) {
            meta.lore(lines.stream().map(line -> Component.text(String.valueOf(line))).toList());
        } else if (lore != null) {
            throw new IllegalArgumentException("item lore must be a list");
        }
        Object data = map.get("persistent-data");
        if (data instanceof Map<?, ?> values) {
            meta.container = StandInPersistentDataContainer.deserialize(values);
        } else if (data != null) {
            throw new IllegalArgumentException("item persistent data must be a map");
        }
        return meta;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta that
                && Objects.equals(displayName, that.displayName)
                && Objects.equals(lore, that.lore)
                && container.equals(that.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, container);
    }

    @Override
    public String toString() {
        return serialize().toString();
    }
}
