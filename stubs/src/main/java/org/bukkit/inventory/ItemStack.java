// Stand-in for the Paper API (org.bukkit.inventory.ItemStack), written from the plugin's calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

/** A material, an amount and optional meta; clone() is deep and getItemMeta() returns a copy. */
public class ItemStack implements ConfigurationSerializable, Cloneable {
    private final Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy, or null for air; changes apply only through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    /** Stores a copy; null clears the meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        if (!(itemMeta instanceof StandInItemMeta standIn)) {
            throw new IllegalArgumentException("unsupported ItemMeta implementation: " + itemMeta.getClass().getName());
        }
        meta = standIn.isEmpty() ? null : standIn.clone();
        return true;
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        // The amount is always written, whereas Paper omits an amount of 1 and also adds a
        // data-version key "v".
        map.put("amount", amount);
        if (hasItemMeta()) {
            // Meta is stored as an untagged map, whereas Paper stores the ItemMeta object, which
            // is saved with its own "==" tag.
            map.put("meta", meta.serialize());
        }
        return map;
    }

    /** Reads the form serialize() writes; throws IllegalArgumentException on bad data. */
    public static ItemStack deserialize(Map<String, Object> map) {
        Object rawType = map.get("type");
        Material type = rawType == null ? null : Material.matchMaterial(String.valueOf(rawType));
        if (type == null) {
            throw new IllegalArgumentException("unknown item type: " + rawType);
        }
        Object rawAmount = map.getOrDefault("amount", 1);
        if (!(rawAmount instanceof Number amount)) {
            throw new IllegalArgumentException("item amount must be a number: " + rawAmount);
        }
        ItemStack item = new ItemStack(type, amount.intValue());
        Object rawMeta = map.get("meta");
        if (rawMeta instanceof Map<?, ?> metaMap) {
            item.setItemMeta(StandInItemMeta.deserialize(metaMap));
        } else if (rawMeta != null) {
            throw new IllegalArgumentException("item meta must be a map");
        }
        return item;
    }

    private StandInItemMeta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrNull());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
