// Stand-in for the Bukkit API (stubs/): an online player, with the members the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends HumanEntity, CommandSender {
    UUID getUniqueId();

    PlayerInventory getInventory();

    Inventory getEnderChest();

    World getWorld();

    Location getLocation();

    void updateInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
