// Stand-in for the Bukkit API (stubs/).
package org.bukkit.inventory;

/**
 * Bukkit's InventoryHolder declares getInventory(); this stub declares nothing.
 */
public interface InventoryHolder {
}
