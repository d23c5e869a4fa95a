// Stand-in for the Bukkit API (stubs/): the item types the plug-in names, and a few to limit, with the game's stack sizes.
package org.bukkit;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, COBBLESTONE, DIAMOND, GOLDEN_APPLE, TIPPED_ARROW,
    ENDER_PEARL(16),
    POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), TOTEM_OF_UNDYING(1), DIAMOND_SWORD(1),
    DIAMOND_CHESTPLATE(1), BUNDLE(1), SHULKER_BOX(1), BLUE_SHULKER_BOX(1),
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

    private final int maxStackSize;

    Material() { this(64); }

    Material(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }
}
