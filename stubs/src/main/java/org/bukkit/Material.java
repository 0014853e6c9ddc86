// Stand-in for the Paper API (org.bukkit.Material), written from the plugin's calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    CAVE_AIR,
    VOID_AIR,
    STONE,
    DIRT,
    COBBLESTONE,
    OAK_LOG,
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    IRON_INGOT,
    ARROW,
    BARRIER,
    BOOK,
    CHEST,
    COMPASS,
    LAVA_BUCKET(1),
    PAPER,
    WRITABLE_BOOK(1),
    /**
     * Stacks to 1 in this stub; Bukkit's WRITTEN_BOOK stacks to 16.
     */
    WRITTEN_BOOK(1),
    ENDER_PEARL(16),
    EGG(16),
    SNOWBALL(16),
    DIAMOND_SWORD(1),
    DIAMOND_PICKAXE(1),
    BEDROCK,
    COMMAND_BLOCK,
    CHAIN_COMMAND_BLOCK,
    REPEATING_COMMAND_BLOCK,
    STRUCTURE_BLOCK,
    JIGSAW,
    DEBUG_STICK(1),
    SHULKER_BOX(1),
    WHITE_SHULKER_BOX(1),
    ORANGE_SHULKER_BOX(1),
    MAGENTA_SHULKER_BOX(1),
    LIGHT_BLUE_SHULKER_BOX(1),
    YELLOW_SHULKER_BOX(1),
    LIME_SHULKER_BOX(1),
    PINK_SHULKER_BOX(1),
    GRAY_SHULKER_BOX(1),
    LIGHT_GRAY_SHULKER_BOX(1),
    CYAN_SHULKER_BOX(1),
    PURPLE_SHULKER_BOX(1),
    BLUE_SHULKER_BOX(1),
    BROWN_SHULKER_BOX(1),
    GREEN_SHULKER_BOX(1),
    RED_SHULKER_BOX(1),
    BLACK_SHULKER_BOX(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Strips "minecraft:", upper-cases and turns spaces into "_"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String normalized = name;
        if (normalized.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        // Bukkit's matchMaterial turns each run of whitespace into one "_" and drops other
        // non-word characters; this stub replaces single spaces only.
        normalized = normalized.toUpperCase(Locale.ROOT).replace(' ', '_');
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
