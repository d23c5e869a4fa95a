// Part of the Bukkit stand-in (stubs/): the one world, holding the items that lie on the ground.
package host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class HostWorld implements World {
    final List<Entity> entities = new ArrayList<>();

    @Override
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    /**
     * The location is ignored and the item only joins the list, whereas Bukkit spawns it near that
     * location.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack stack) {
        GroundItem item = new GroundItem();
        item.setItemStack(stack);
        entities.add(item);
        return item;
    }

    final class GroundItem implements Item {
        private ItemStack stack;

        @Override
        public ItemStack getItemStack() { return stack; }

        @Override
        public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }

        @Override
        public void remove() { entities.remove(this); }
    }
}
