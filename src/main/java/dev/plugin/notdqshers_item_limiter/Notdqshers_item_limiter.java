package dev.plugin.notdqshers_item_limiter;

import dev.plugin.notdqshers_item_limiter.commands.ItemLimitCommand;
import dev.plugin.notdqshers_item_limiter.gui.LimitGUI;
import dev.plugin.notdqshers_item_limiter.listeners.ItemLimitListener;
import dev.plugin.notdqshers_item_limiter.managers.ItemLimitManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Notdqshers_item_limiter extends JavaPlugin {

    private ItemLimitManager limitManager;
    private LimitGUI limitGUI;
    private BukkitTask sweepTask;
    /**
     * Keyed by historyId (UUID|item key|location). Amounts persist across passes so slot growth
     * can be ranked. Entries stay until clearSlotHistory removes them.
     */
    private final Map<String, Integer> slotAmountHistory = new HashMap<>();
    /** Upper bound on the period between two sweep batches, in ticks. */
    private static final long BATCH_PERIOD_TICKS = 5L;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        limitManager = new ItemLimitManager(this);
        limitGUI = new LimitGUI(this, limitManager);

        getServer().getPluginManager().registerEvents(new ItemLimitListener(this, limitManager), this);
        getServer().getPluginManager().registerEvents(limitGUI, this);

        ItemLimitCommand cmdExec = new ItemLimitCommand(this, limitManager, limitGUI);
        getCommand("itemlimit").setExecutor(cmdExec);
        getCommand("itemlimit").setTabCompleter(cmdExec);

        startSweepTask();

        getLogger().info("examplecraft item limiter v" + getDescription().getVersion() + " enabled!");
        getLogger().info("Active limits: " + limitManager.getLimitCount() + " | Banned: " + limitManager.getBannedCount());
    }

    /** Reused snapshot buffer of online players for the periodic sweep. */
    private final List<Player> sweepBuffer = new ArrayList<>();
    /**
     * Kept between ticks so each batch continues where the previous one stopped.
     */
    private int sweepCursor = 0;

    /**
     * Batched periodic sweep.
     * <p>
     * Round-robin across online players so the inventory-enforcement cost is
     * spread across the sweep interval instead of hitting every player at once.
     */
    public void startSweepTask() {
        // Calling this again replaces the running timer instead of stacking a second one, and the
        // cursor restarts at the first player.
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
        long configuredInterval = limitManager.getSweepIntervalTicks();
        // Capping the batch period at the configured interval keeps short intervals from being
        // stretched to 5 ticks. With an interval of 3, batches run every 3 ticks.
        long batchPeriod = Math.min(BATCH_PERIOD_TICKS, configuredInterval);
        sweepCursor = 0;

        sweepTask = getServer().getScheduler().runTaskTimer(this, () -> {
            sweepBuffer.clear();
            sweepBuffer.addAll(getServer().getOnlinePlayers());
            if (sweepBuffer.isEmpty()) return;

            // The roster is split into configuredInterval / batchPeriod batches,
            // so every online player is enforced about once per interval.
            int batches = Math.max(1, (int) (configuredInterval / batchPeriod));
            // Capping at the roster size stops one batch from enforcing the same player twice when
            // there are fewer players than batches would need.
            int batchSize = Math.min(sweepBuffer.size(),
                    Math.max(1, (int) Math.ceil((double) sweepBuffer.size() / batches)));

            for (int i = 0; i < batchSize; i++) {
                // The roster is rebuilt every tick and can shrink between ticks, so the cursor
                // wraps here rather than indexing past the end. Joins and quits shift positions,
                // so coverage per interval is approximate.
                if (sweepCursor >= sweepBuffer.size()) sweepCursor = 0;
                Player player = sweepBuffer.get(sweepCursor++);
                // Players with the bypass permission and players inside the deposit GUI are never
                // enforced by the sweep.
                if (!player.hasPermission("itemlimit.bypass") && !limitGUI.isInDepositGUI(player)) {
                    enforceInventory(player);
                }
            }
        }, batchPeriod, batchPeriod);

        getLogger().info("Sweep interval: " + configuredInterval + " ticks (~"
                + (configuredInterval / 20.0) + "s) — batched every " + batchPeriod
                + " ticks so large player counts don't spike.");
    }

    /** One slot holding a limited item: its history id, its stack and how to write it back. */
    private static final class Candidate {
        final String historyId;
        final ItemStack stack;
        final IntConsumer writeBack; // receives final amount (0 = remove)
        Candidate(String historyId, ItemStack stack, IntConsumer writeBack) {
            this.historyId = historyId;
            this.stack = stack;
            this.writeBack = writeBack;
        }
    }

    public void enforceInventory(Player player) {
        boolean changed = false;

        // For every limited item, gather all of its locations, then remove the
        // overflow by priority: the slot that grew the most since the last
        // pass is drained first.
        for (Map.Entry<String, Integer> entry : limitManager.getActiveLimits().entrySet()) {
            String key = entry.getKey();
            int limit = entry.getValue();
            boolean banned = limit == 0;

            int total = banned
                    ? limitManager.countInInventory(player, key)
                    : limitManager.countCarried(player, key);
            // Items not present are skipped entirely, so their history entries are not refreshed
            // in this pass.
            if (total == 0) continue;
            // A banned item has no allowance, so its whole count is excess. For a limit of 16 and
            // 20 carried, the excess is 4.
            int excess = banned ? total : Math.max(0, total - limit);

            List<Candidate> candidates = new ArrayList<>();

            ItemStack offhand = player.getInventory().getItemInOffHand();
            if (offhand.getType() != Material.AIR && key.equalsIgnoreCase(limitManager.getItemKey(offhand))) {
                candidates.add(new Candidate(historyId(player, key, "OFFHAND"), offhand,
                        amt -> player.getInventory().setItemInOffHand(amt <= 0 ? null : offhand)));
            }

            // Read-modify-write on the ArmorContents array so piece ordering survives.
            ItemStack[] armor = player.getInventory().getArmorContents();
            // A one-element array lets the write-back lambdas set the flag, since captured locals
            // must be effectively final.
            boolean[] armorTouched = {false};
            for (int i = 0; i < armor.length; i++) {
                ItemStack piece = armor[i];
                if (piece != null && piece.getType() != Material.AIR
                        && key.equalsIgnoreCase(limitManager.getItemKey(piece))) {
                    final int idx = i;
                    // Armor write-backs only edit the local array. The inventory receives it once,
                    // after every removal for this key, at the setArmorContents call below.
                    candidates.add(new Candidate(historyId(player, key, "ARMOR:" + idx), piece, amt -> {
                        armor[idx] = amt <= 0 ? null : piece;
                        armorTouched[0] = true;
                    }));
                }
            }

            int storageSize = player.getInventory().getStorageContents().length;
            for (int i = 0; i < storageSize; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack != null && stack.getType() != Material.AIR
                        && key.equalsIgnoreCase(limitManager.getItemKey(stack))) {
                    final int idx = i;
                    candidates.add(new Candidate(historyId(player, key, "MAIN:" + idx), stack,
                            amt -> player.getInventory().setItem(idx, amt <= 0 ? null : stack)));
                }
            }

            // Ender chest counts only when this item is fully banned (limit 0).
            Inventory enderChest = banned ? player.getEnderChest() : null;
            if (banned) {
                for (int i = 0; i < enderChest.getSize(); i++) {
                    ItemStack stack = enderChest.getItem(i);
                    if (stack != null && stack.getType() != Material.AIR
                            && key.equalsIgnoreCase(limitManager.getItemKey(stack))) {
                        final int idx = i;
                        candidates.add(new Candidate(historyId(player, key, "ENDER:" + idx), stack,
                                amt -> enderChest.setItem(idx, amt <= 0 ? null : stack)));
                    }
                }
            }

            if (excess > 0) {
                changed = true;
                // Largest growth first; brand-new slots (no history) lead.
                candidates.sort((a, b) -> Integer.compare(
                        slotPriority(b.historyId, b.stack.getAmount()),
                        slotPriority(a.historyId, a.stack.getAmount())));
                for (Candidate c : candidates) {
                    if (excess <= 0) break;
                    excess = removeFromSlot(player, c.stack, excess, banned);
                    // The write-back must follow removeFromSlot so it sees the trimmed amount.
                    c.writeBack.accept(c.stack.getAmount());
                }
                if (armorTouched[0]) {
                    player.getInventory().setArmorContents(armor);
                }
            }

            // Snapshot every location so the next pass can rank slot growth.
            for (Candidate c : candidates) {
                slotAmountHistory.put(c.historyId, c.stack.getAmount());
            }

            // The player is notified only when overflow remains after the top-level slots, meaning
            // some of it was in nested containers.
            if (excess > 0) {
                // Remaining overflow sits in nested containers (shulkers, bundles);
                // drain it there and tell the player.
                excess = removeExcessFromNestedContainers(player, key, excess, banned);
                limitManager.notifyPlayer(player, key, limit);
            }
        }
        // The client is resynced once per pass, and only if a top-level removal happened.
        if (changed) {
            player.updateInventory();
        }
    }

    private String historyId(Player player, String itemKey, String location) {
        return player.getUniqueId() + "|" + itemKey + "|" + location;
    }

    /**
     * How many of a slot's current items are growth since the last
     * enforcement pass. Untracked slots rank highest (they grew from nothing,
     * e.g. a fresh pickup). Shrunk/unchanged slots rank 0, so they are only
     * touched once nothing fresher remains.
     */
    private int slotPriority(String historyId, int currentAmount) {
        Integer previous = slotAmountHistory.get(historyId);
        // Untracked slots rank highest, so a brand-new stack is trimmed before anything older.
        if (previous == null) return Integer.MAX_VALUE;
        return Math.max(0, currentAmount - previous);
    }

    /** Drop all stored per-slot amounts for a player. */
    public void clearSlotHistory(Player player) {
        // The trailing separator makes the prefix match only this player's UUID, never a longer
        // string that starts with it.
        String prefix = player.getUniqueId() + "|";
        slotAmountHistory.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * Searches shulker boxes and bundles in a player's inventory
     * and removes excess items. Returns the updated excess count (0 if fully handled).
     */
    private int removeExcessFromNestedContainers(Player player, String key, int excess, boolean banned) {
        if (excess <= 0) return excess;

        // Search offhand
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (excess > 0 && offhand.getType() != Material.AIR) {
            int before = excess;
            excess = removeFromContainer(player, offhand, key, excess, banned);
            if (excess != before) {
                // The container stack's meta was replaced in place, so it is set back into the
                // slot for the change to take effect.
                player.getInventory().setItemInOffHand(offhand);
            }
        }

        // Search armor
        if (excess > 0) {
            ItemStack[] armor = player.getInventory().getArmorContents();
            boolean armorChanged = false;
            for (int i = 0; i < armor.length && excess > 0; i++) {
                ItemStack piece = armor[i];
                if (piece == null || piece.getType() == Material.AIR) continue;
                int before = excess;
                excess = removeFromContainer(player, piece, key, excess, banned);
                if (excess != before) armorChanged = true;
            }
            if (armorChanged) player.getInventory().setArmorContents(armor);
        }

        // Search main inventory slots (containers holding nested items)
        if (excess > 0) {
            int storageSize = player.getInventory().getStorageContents().length;
            for (int i = 0; i < storageSize && excess > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack == null || stack.getType() == Material.AIR) continue;
                int before = excess;
                excess = removeFromContainer(player, stack, key, excess, banned);
                if (excess != before) player.getInventory().setItem(i, stack);
            }
        }

        // Search ender chest ONLY for fully banned items — otherwise leave it untouched so players can keep as many as they want stored.
        if (excess > 0 && banned) {
            Inventory enderChest = player.getEnderChest();
            for (int i = 0; i < enderChest.getSize() && excess > 0; i++) {
                ItemStack stack = enderChest.getItem(i);
                if (stack == null || stack.getType() == Material.AIR) continue;
                int before = excess;
                excess = removeFromContainer(player, stack, key, excess, banned);
                if (excess != before) enderChest.setItem(i, stack);
            }
        }

        return excess;
    }

    /**
     * The suffix match covers the plain shulker box and every coloured variant.
     */
    private boolean isShulkerBox(Material mat) {
        return mat.name().endsWith("SHULKER_BOX");
    }

    /**
     * Recursively searches a container (shulker box, bundle) for excess items,
     * removes them, and returns the remaining excess count.
     */
    private int removeFromContainer(Player player, ItemStack containerStack, String key, int excess, boolean banned) {
        if (containerStack == null || excess <= 0) return excess;
        ItemMeta meta = containerStack.getItemMeta();
        if (meta == null) return excess;

        // Bundle
        if (meta instanceof BundleMeta bm) {
            return removeFromBundle(player, containerStack, bm, key, excess, banned);
        }

        // Shulker Box
        if (isShulkerBox(containerStack.getType()) && meta instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof ShulkerBox shulker) {
            Inventory shulkerInv = shulker.getInventory();
            ItemStack[] contents = shulkerInv.getContents();
            boolean shulkerChanged = false;

            for (int i = 0; i < contents.length && excess > 0; i++) {
                ItemStack inner = contents[i];
                if (inner == null || inner.getType() == Material.AIR) continue;

                if (key.equalsIgnoreCase(limitManager.getItemKey(inner))) {
                    excess = removeFromSlot(player, inner, excess, banned);
                    contents[i] = inner.getAmount() <= 0 ? null : inner;
                    shulkerChanged = true;
                } else {
                    // Recursively check items inside this slot (bundles in shulkers, etc.)
                    int before = excess;
                    // Recursion covers bundles inside shulkers. The changed inner stack is stored
                    // back into contents only if something was actually removed.
                    excess = removeFromContainer(player, inner, key, excess, banned);
                    if (excess != before) {
                        contents[i] = inner;
                        shulkerChanged = true;
                    }
                }
            }

            // Order matters here: contents go into the shulker inventory, the shulker into the
            // meta, and the meta into the stack. getItemMeta returns a copy, so if any step is
            // skipped the stack keeps its old contents.
            if (shulkerChanged) {
                shulkerInv.setContents(contents);
                bsm.setBlockState(shulker);
                containerStack.setItemMeta(bsm);
            }
        }

        return excess;
    }

    /**
     * Removes up to {@code excess} items from a single ItemStack in place and,
     * unless the item is banned, drops the removed items at the player's location.
     * Returns the remaining excess.
     */
    private int removeFromSlot(Player player, ItemStack stack, int excess, boolean banned) {
        // Worked numbers: a stack of 10 with excess 4 drops 4, keeps 6 and returns 0. A stack of 3
        // with excess 4 drops 3, empties the slot and returns 1. Banned items are deleted instead
        // of dropped.
        if (stack.getAmount() <= excess) {
            int removed = stack.getAmount();
            if (!banned) {
                // The clone is dropped because the original stack is set to 0 right after.
                player.getWorld().dropItemNaturally(player.getLocation(), stack.clone());
            }
            stack.setAmount(0);
            return excess - removed;
        } else {
            ItemStack affected = stack.clone();
            affected.setAmount(excess);
            if (!banned) {
                player.getWorld().dropItemNaturally(player.getLocation(), affected);
            }
            stack.setAmount(stack.getAmount() - excess);
            return 0;
        }
    }

    /** Removes excess items from a bundle and returns remaining excess. */
    private int removeFromBundle(Player player, ItemStack bundleStack, BundleMeta bm, String key, int excess, boolean banned) {
        // The loop works on a copy. Removed entries are first marked null so the indexes stay
        // stable, then stripped before the list is written back through setItems and setItemMeta.
        List<ItemStack> items = new ArrayList<>(bm.getItems());
        boolean changed = false;

        for (int i = 0; i < items.size() && excess > 0; i++) {
            ItemStack inner = items.get(i);
            if (inner == null || inner.getType() == Material.AIR) continue;
            if (!key.equalsIgnoreCase(limitManager.getItemKey(inner))) continue;

            if (inner.getAmount() <= excess) {
                excess -= inner.getAmount();
                if (!banned) {
                    player.getWorld().dropItemNaturally(player.getLocation(), inner.clone());
                }
                items.set(i, null);
                changed = true;
            } else {
                ItemStack drop = inner.clone();
                drop.setAmount(excess);
                if (!banned) {
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
                inner.setAmount(inner.getAmount() - excess);
                items.set(i, inner);
                changed = true;
                excess = 0;
            }
        }

        if (changed) {
            items.removeIf(Objects::isNull);
            bm.setItems(items);
            bundleStack.setItemMeta(bm);
        }
        return excess;
    }

    @Override
    public void onDisable() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
        getLogger().info("examplecraft item limiter disabled.");
    }

    public ItemLimitManager getLimitManager() {
        return limitManager;
    }

    public LimitGUI getLimitGUI() {
        return limitGUI;
    }
}
