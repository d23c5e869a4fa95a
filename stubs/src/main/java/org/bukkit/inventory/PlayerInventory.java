// Stand-in for the Bukkit API (stubs/): 36 storage slots (0-8 the hotbar), 4 armour, the off hand and the held slot.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);
}
