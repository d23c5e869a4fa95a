// Stand-in for the Bukkit API (stubs/): a shulker box's block state and its 27 slots.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface ShulkerBox extends BlockState {
    Inventory getInventory();
}
