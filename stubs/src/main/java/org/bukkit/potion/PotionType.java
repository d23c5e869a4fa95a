// Stand-in for the Bukkit API (stubs/): a few base potion types with their LONG_ and STRONG_ variants.
package org.bukkit.potion;

public enum PotionType {
    WATER, AWKWARD,
    SWIFTNESS, LONG_SWIFTNESS, STRONG_SWIFTNESS,
    STRENGTH, LONG_STRENGTH, STRONG_STRENGTH,
    HEALING, STRONG_HEALING,
    REGENERATION, LONG_REGENERATION, STRONG_REGENERATION
}
