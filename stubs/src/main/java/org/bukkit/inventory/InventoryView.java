// Stand-in for the Bukkit API (stubs/): an open screen; raw slots are the top inventory, then the player's slots 9-35, then the hotbar.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    String getTitle();

    HumanEntity getPlayer();

    ItemStack getCursor();

    ItemStack getItem(int rawSlot);
}
