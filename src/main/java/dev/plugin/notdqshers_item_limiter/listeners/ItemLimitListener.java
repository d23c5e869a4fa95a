package dev.plugin.notdqshers_item_limiter.listeners;

import dev.plugin.notdqshers_item_limiter.Notdqshers_item_limiter;
import dev.plugin.notdqshers_item_limiter.managers.ItemLimitManager;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/** Gates pickups against the limits and forgets a player's slot history when they quit. */
public class ItemLimitListener implements Listener {

    private final Notdqshers_item_limiter plugin;
    private final ItemLimitManager limitManager;

    public ItemLimitListener(Notdqshers_item_limiter plugin, ItemLimitManager limitManager) {
        this.plugin       = plugin;
        this.limitManager = limitManager;
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.hasPermission("itemlimit.bypass")) return;
        Item ground = event.getItem();
        ItemStack stack = ground.getItemStack();

        int limit = limitManager.getLimit(stack);
        if (limit == 0) {
            // Banned: deleted, as banItem's purge does.
            event.setCancelled(true);
            ground.remove();
            return;
        }

        // Shulker boxes and bundles lose their banned contents before they are picked up.
        if (limitManager.purgeBannedFromContainer(stack)) ground.setItemStack(stack);

        if (limit < 1) return;
        String key = limitManager.getItemKey(stack);
        int room = limit - limitManager.countCarried(player, key);
        if (stack.getAmount() <= room) return;

        // Over the limit: take only the room left, then leave or delete the rest.
        event.setCancelled(true);
        if (room > 0) {
            ItemStack taken = stack.clone();
            taken.setAmount(room);
            stack.setAmount(stack.getAmount() - room);
            player.getInventory().addItem(taken).values()
                    .forEach(left -> stack.setAmount(stack.getAmount() + left.getAmount()));
        }
        if (limitManager.shouldDropExcess()) ground.setItemStack(stack);
        else ground.remove();
        limitManager.notifyPlayer(player, key, limit);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.clearSlotHistory(event.getPlayer());
    }
}
