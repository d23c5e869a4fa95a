// Stand-in for the Bukkit API (stubs/): a world, here only the items lying in it.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    List<Entity> getEntities();

    Item dropItemNaturally(Location location, ItemStack item);
}
