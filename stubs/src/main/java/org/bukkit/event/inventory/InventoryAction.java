// Stand-in for the Bukkit API (stubs/): what a click will do.
package org.bukkit.event.inventory;

/**
 * Bukkit has more actions, such as COLLECT_TO_CURSOR and UNKNOWN.
 */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, HOTBAR_MOVE_AND_READD
}
