// Part of the Bukkit stand-in (stubs/): an online player with an inventory, an ender chest, a cursor, the open view
// and permissions. Chat goes to the host's output. Clicks, drags and pickups that no handler cancels take effect here.
package host;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HostPlayer implements Player {
    final String name;
    final HostInventory.OfPlayer inventory = new HostInventory.OfPlayer();
    final HostInventory enderChest = new HostInventory(27, "Ender Chest");
    /** Explicit grants (true) and revokes (false); other permissions follow plugin.yml's defaults. */
    final Map<String, Boolean> permissions = new HashMap<>();
    ItemStack cursor;
    View view;
    private final boolean op;
    private final HostServer server;

    HostPlayer(HostServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    /**
     * The id here comes from the name alone, so rejoining under the same name gives the same id;
     * an online server takes it from the account.
     */
    @Override
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public Inventory getEnderChest() { return enderChest; }

    @Override
    public World getWorld() { return server.world; }

    @Override
    public Location getLocation() { return new Location(); }

    /** Nothing to resend: the stand-in has no client. */
    @Override
    public void updateInventory() {}

    /** Closes the open view first, firing its close event, as a server does. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new View((HostInventory) inventory);
        return view;
    }

    /** Fires the close event and gives the cursor back to the inventory, dropping what does not fit. */
    @Override
    public void closeInventory() {
        if (view == null) return;
        server.callEvent(new InventoryCloseEvent(view));
        view = null;
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
            cursor = null;
        }
    }

    static ItemStack withAmount(ItemStack item, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** A left, right or shift click, a hotbar key ("key") or the off-hand swap key ("offhand"), on a raw slot of the open view. */
    void click(int rawSlot, String click, int key) {
        HostInventory inv = view.inventoryAt(rawSlot);
        int index = view.indexAt(rawSlot);
        ItemStack slot = inv.getItem(index);
        boolean right = click.equals("right");
        InventoryAction action = switch (click) {
            case "shift" -> slot == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case "key", "offhand" -> InventoryAction.HOTBAR_SWAP;
            default -> cursor == null
                    ? slot == null ? InventoryAction.NOTHING : right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL
                    : slot == null || HostMeta.similar(slot, cursor)
                    ? right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        };
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, action, click.equals("key") ? key : -1);
        server.callEvent(event);
        if (event.isCancelled()) return;
        switch (action) {
            case PICKUP_ALL, PICKUP_HALF -> {
                int take = right ? (slot.getAmount() + 1) / 2 : slot.getAmount();
                cursor = withAmount(slot, take);
                inv.setItem(index, withAmount(slot, slot.getAmount() - take));
            }
            case PLACE_ALL, PLACE_ONE -> place(inv, index, right ? 1 : cursor.getAmount());
            case SWAP_WITH_CURSOR -> {
                inv.setItem(index, cursor);
                cursor = slot;
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                HostInventory other = inv == view.top ? inventory : view.top;
                inv.setItem(index, other.addItem(slot).get(0));
            }
            case HOTBAR_SWAP -> {
                int from = click.equals("offhand") ? 40 : key;
                inv.setItem(index, inventory.getItem(from));
                inventory.setItem(from, slot);
            }
            default -> { }
        }
    }

    /** Spreads the cursor evenly over the raw slots. */
    void drag(List<Integer> rawSlots) {
        InventoryDragEvent event = new InventoryDragEvent(view, cursor.clone(), new LinkedHashSet<>(rawSlots));
        server.callEvent(event);
        if (event.isCancelled()) return;
        int each = Math.max(1, cursor.getAmount() / rawSlots.size());
        for (int rawSlot : rawSlots) place(view.inventoryAt(rawSlot), view.indexAt(rawSlot), each);
    }

    /** Moves up to n of the cursor into a slot that is empty or holds the same item. */
    private void place(HostInventory inv, int index, int n) {
        ItemStack slot = inv.getItem(index);
        if (cursor == null || slot != null && !HostMeta.similar(slot, cursor)) return;
        int have = slot == null ? 0 : slot.getAmount();
        int put = Math.min(Math.min(n, cursor.getAmount()), cursor.getType().getMaxStackSize() - have);
        if (put <= 0) return;
        inv.setItem(index, withAmount(cursor, have + put));
        cursor = withAmount(cursor, cursor.getAmount() - put);
    }

    /** Picks up every item on the ground, each after a pickup event that no handler cancelled. */
    void pickUp() {
        // Unlike a server, this stub ignores distance and pickup delay: every ground item is
        // offered at once.
        for (Entity entity : server.world.getEntities()) {
            if (!(entity instanceof HostWorld.GroundItem item) || !server.world.entities.contains(item)) continue;
            EntityPickupItemEvent event = new EntityPickupItemEvent(this, item);
            server.callEvent(event);
            if (event.isCancelled()) continue;
            ItemStack rest = inventory.addItem(item.getItemStack()).get(0);
            if (rest == null) item.remove();
            else item.setItemStack(rest);
        }
    }

    /** Raw slots: the top inventory, then the player's slots 9-35, then the hotbar 0-8. */
    final class View implements InventoryView {
        final HostInventory top;

        View(HostInventory top) {
            this.top = top;
        }

        HostInventory inventoryAt(int rawSlot) { return rawSlot < top.getSize() ? top : inventory; }

        int indexAt(int rawSlot) {
            int own = rawSlot - top.getSize();
            return own < 0 ? rawSlot : own < 27 ? own + 9 : own - 27;
        }

        @Override
        public String getTitle() { return top.title; }

        @Override
        public HumanEntity getPlayer() { return HostPlayer.this; }

        @Override
        public ItemStack getCursor() { return cursor; }

        @Override
        public ItemStack getItem(int rawSlot) { return inventoryAt(rawSlot).getItem(indexAt(rawSlot)); }
    }
}
