// Stand-in for the Bukkit API (stubs/): the meta of potions and tipped arrows.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);
}
