// Stand-in for the Bukkit API (stubs/): an item type and amount; the meta is handed out and stored as a copy.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import host.HostMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of this item's meta; air has none. */
    public ItemMeta getItemMeta() { return meta != null ? HostMeta.copy(meta) : HostMeta.forType(type); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : HostMeta.copy(meta);
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }
}
