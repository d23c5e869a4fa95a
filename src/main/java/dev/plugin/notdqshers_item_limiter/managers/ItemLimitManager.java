/*
 * Keeps a table of per-item limits read from the plugin config's "limits" section, keyed by
 * uppercase item keys, where -1 means no limit, 0 means banned and 1 or more is a cap. getItemKey
 * turns an ItemStack into such a key, folding potions, splash and lingering potions and tipped
 * arrows into one POTION_ key per base effect. The counting methods walk a player's inventory,
 * offhand, armor and ender chest and descend recursively into bundles and shulker boxes, and
 * purgeBannedFromContainer strips banned stacks from those same containers. saveLimit and
 * removeLimit update the table and save the config file, while loadLimits rebuilds the table from
 * disk.
 */
package dev.plugin.notdqshers_item_limiter.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;

public class ItemLimitManager {

    private final JavaPlugin plugin;

    /**
     * Insertion order follows the config file, so every map built from this one lists keys in that
     * order; all keys are stored uppercase.
     */
    private final Map<String, Integer> limits        = new LinkedHashMap<>();
    /**
     * Holds, per player UUID and item key, the time in milliseconds of the last limit message
     * sent, which notifyPlayer uses for throttling.
     */
    private final Map<UUID, Map<String, Long>> notifyCooldown = new HashMap<>();
    private static final long COOLDOWN_MS = 15_000L;

    public ItemLimitManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Limits are loaded during construction, so the plugin's config must be readable by then.
        loadLimits();
    }

    /**
     * Clearing first makes keys deleted from the file disappear; a missing section leaves the
     * table empty. A value that is not an integer is stored as -1, so hasEntry reports it while
     * getLimit treats it as unlimited.
     */
    public void loadLimits() {
        limits.clear();
        plugin.reloadConfig();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("limits");
        if (section == null) return;
        for (String key : section.getKeys(false))
            limits.put(key.toUpperCase(), section.getInt(key, -1));
    }

    /**
     * Writes both the in-memory table and the config, saving the file on every call; the amount is
     * stored without any range check.
     */
    public void saveLimit(String key, int amount) {
        key = key.toUpperCase();
        limits.put(key, amount);
        plugin.getConfig().set("limits." + key, amount);
        plugin.saveConfig();
    }

    public void removeLimit(String key) {
        key = key.toUpperCase();
        limits.remove(key);
        // Setting a path to null removes it from the config, so the entry is gone after the next
        // load as well.
        plugin.getConfig().set("limits." + key, null);
        plugin.saveConfig();
    }

    /**
     * Bans by storing a limit of 0, then deletes matching dropped items in every loaded world.
     */
    public void banItem(String key) {
        saveLimit(key, 0);
        purgeGroundItems(key);
    }

    /**
     * Only item entities lying in the world are checked; containers dropped on the ground keep
     * their contents.
     */
    public void purgeGroundItems(String key) {
        String upperKey = key.toUpperCase();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item itemEntity) {
                    // Comparing through getItemKey lets a POTION_ key also match splash, lingering
                    // and tipped-arrow items.
                    if (upperKey.equals(getItemKey(itemEntity.getItemStack())))
                        itemEntity.remove();
                }
            }
        }
    }

    public void unbanItem(String key) {
        removeLimit(key);
    }

    public boolean isBanned(String key) {
        // A key with no entry defaults to -1, so it counts as not banned.
        return limits.getOrDefault(key.toUpperCase(), -1) == 0;
    }

    // Strong and long variants share the limit of their base effect.
    private String normalizeEffect(String rawTypeName) {
        String name = rawTypeName.toUpperCase();
        // STRONG_ is stripped before LONG_, so STRONG_HEALING becomes HEALING and LONG_SWIFTNESS
        // becomes SWIFTNESS.
        if (name.startsWith("STRONG_")) name = name.substring("STRONG_".length());
        if (name.startsWith("LONG_"))   name = name.substring("LONG_".length());
        return name;
    }

    public String getItemKey(ItemStack item) {
        // Returns null for null or AIR, which every caller treats as "no key".
        if (item == null || item.getType() == Material.AIR) return null;
        Material mat = item.getType();
        if (mat == Material.POTION
                || mat == Material.SPLASH_POTION
                || mat == Material.LINGERING_POTION
                || mat == Material.TIPPED_ARROW) {
            // A potion-type item whose meta is not PotionMeta falls through and is keyed by its
            // material name.
            if (item.getItemMeta() instanceof PotionMeta meta) {
                PotionType type = meta.getBasePotionType();
                // A splash potion of STRONG_HEALING yields POTION_HEALING, the same key as a plain
                // healing potion; a missing base type gives POTION_UNCRAFTABLE.
                String typeName = type != null ? normalizeEffect(type.name()) : "UNCRAFTABLE";
                return "POTION_" + typeName;
            }
        }
        return mat.name();
    }

    public String getDisplayName(String key) {
        key = key.toUpperCase();
        // POTION_FIRE_RESISTANCE becomes "Potion of Fire Resistance" and DIAMOND_SWORD becomes
        // "Diamond Sword".
        if (key.startsWith("POTION_"))
            return "Potion of " + toTitleCase(key.substring("POTION_".length()));
        return toTitleCase(key);
    }

    private String toTitleCase(String raw) {
        StringBuilder sb = new StringBuilder();
        for (String part : raw.split("_")) {
            // A space is added before every part after the first, even an empty one, so "A__B"
            // becomes "A  B".
            if (sb.length() > 0) sb.append(' ');
            if (!part.isEmpty())
                sb.append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    public ItemStack getRepresentativeItem(String key) {
        key = key.toUpperCase();
        try {
            // Potion keys hold only the base effect, so the icon always shows the plain base
            // potion.
            if (key.startsWith("POTION_")) {
                String typePart = key.substring("POTION_".length());
                ItemStack stack = new ItemStack(Material.POTION);
                if (stack.getItemMeta() instanceof PotionMeta pm) {
                    pm.setBasePotionType(PotionType.valueOf(typePart));
                    stack.setItemMeta(pm);
                }
                return stack;
            }
            // A name that is not in the Material or PotionType enum makes valueOf throw, and the
            // catch returns a BARRIER icon instead.
            return new ItemStack(Material.valueOf(key));
        } catch (Exception e) {
            return new ItemStack(Material.BARRIER);
        }
    }

    /**
     * Returns -1 when the key has no entry.
     */
    public int getLimit(String key) { return limits.getOrDefault(key.toUpperCase(), -1); }

    public int getLimit(ItemStack item) {
        String key = getItemKey(item);
        return key == null ? -1 : getLimit(key);
    }

    public boolean hasEntry(String key) { return limits.containsKey(key.toUpperCase()); }
    /**
     * Entries with -1 count as neither limited nor banned.
     */
    public int getLimitCount()  { return (int) limits.values().stream().filter(v -> v >= 1).count(); }
    public int getBannedCount() { return (int) limits.values().stream().filter(v -> v == 0).count(); }

    /**
     * An unmodifiable view of the live table, so later changes show through it.
     */
    public Map<String, Integer> getAllLimits() { return Collections.unmodifiableMap(limits); }

    public Map<String, Integer> getActiveLimits() {
        Map<String, Integer> active = new LinkedHashMap<>();
        // Includes bans (0) together with limits and leaves out -1 entries.
        limits.forEach((k, v) -> { if (v >= 0) active.put(k, v); });
        return Collections.unmodifiableMap(active);
    }

    public Map<String, Integer> getLimitedItems() {
        Map<String, Integer> limited = new LinkedHashMap<>();
        limits.forEach((k, v) -> { if (v >= 1) limited.put(k, v); });
        return Collections.unmodifiableMap(limited);
    }

    public Map<String, Integer> getBannedItems() {
        Map<String, Integer> banned = new LinkedHashMap<>();
        limits.forEach((k, v) -> { if (v == 0) banned.put(k, v); });
        return Collections.unmodifiableMap(banned);
    }

    private boolean isShulkerBox(Material mat) {
        // The suffix match covers the plain box and every dyed variant such as RED_SHULKER_BOX.
        return mat.name().endsWith("SHULKER_BOX");
    }

    /**
     * Counts only what is inside containerStack, not the stack itself, and recurses into nested
     * containers. The key must already be uppercase, since it is compared with equals.
     */
    private int countInContainer(ItemStack containerStack, String key) {
        if (containerStack == null) return 0;
        ItemMeta meta = containerStack.getItemMeta();
        if (meta == null) return 0;
        int total = 0;

        if (meta instanceof BundleMeta bundleMeta) {
            for (ItemStack inner : bundleMeta.getItems()) {
                if (inner == null || inner.getType() == Material.AIR) continue;
                if (key.equals(getItemKey(inner))) total += inner.getAmount();
                total += countInContainer(inner, key);
            }
        } else if (isShulkerBox(containerStack.getType())
                && meta instanceof BlockStateMeta bsm
                && bsm.getBlockState() instanceof ShulkerBox shulker) {
            for (ItemStack inner : shulker.getInventory().getContents()) {
                if (inner == null || inner.getType() == Material.AIR) continue;
                if (key.equals(getItemKey(inner))) total += inner.getAmount();
                total += countInContainer(inner, key);
            }
        }
        return total;
    }

    /**
     * Edits containerStack in place through setItemMeta and returns true if anything was removed
     * at any depth; the container itself is never checked against the ban list.
     */
    public boolean purgeBannedFromContainer(ItemStack containerStack) {
        if (containerStack == null) return false;
        ItemMeta meta = containerStack.getItemMeta();
        if (meta == null) return false;
        boolean changed = false;

        if (meta instanceof BundleMeta bundleMeta) {
            // Works on a mutable copy, which is written back to the meta only if something
            // changed.
            List<ItemStack> items = new ArrayList<>(bundleMeta.getItems());
            for (int i = 0; i < items.size(); i++) {
                ItemStack inner = items.get(i);
                if (inner == null || inner.getType() == Material.AIR) continue;
                String innerKey = getItemKey(inner);
                if (innerKey != null && isBanned(innerKey)) {
                    // Nulling the slot instead of removing it keeps indices steady while the loop
                    // runs; the nulls are dropped afterwards.
                    items.set(i, null); changed = true;
                } else if (purgeBannedFromContainer(inner)) {
                    // The nested purge has already changed inner's meta, so this level must also
                    // write its list back.
                    items.set(i, inner); changed = true;
                }
            }
            if (changed) {
                // A bundle's item list has no empty slots, so the null placeholders are removed
                // before saving.
                items.removeIf(Objects::isNull);
                bundleMeta.setItems(items);
                containerStack.setItemMeta(bundleMeta);
            }

        } else if (isShulkerBox(containerStack.getType())
                && meta instanceof BlockStateMeta bsm
                && bsm.getBlockState() instanceof ShulkerBox shulker) {

            Inventory shulkerInv = shulker.getInventory();
            ItemStack[] contents = shulkerInv.getContents();
            boolean shulkerChanged = false;

            for (int i = 0; i < contents.length; i++) {
                ItemStack inner = contents[i];
                if (inner == null || inner.getType() == Material.AIR) continue;
                String innerKey = getItemKey(inner);
                if (innerKey != null && isBanned(innerKey)) {
                    // Unlike in a bundle, a null here simply stays an empty shulker slot.
                    contents[i] = null; shulkerChanged = true;
                } else if (purgeBannedFromContainer(inner)) {
                    contents[i] = inner; shulkerChanged = true;
                }
            }

            // The block state is a copy, so it has to be written back into the item meta.
            if (shulkerChanged) {
                // All three writes are needed in this order: contents into the inventory, state
                // into the meta, meta into the stack; skipping one leaves the item unchanged.
                shulkerInv.setContents(contents);
                bsm.setBlockState(shulker);
                containerStack.setItemMeta(bsm);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Counts main storage, offhand and armor, adding each matching top-level stack and then
     * whatever its containers hold. The key is uppercased here, so callers may pass any case.
     */
    public int countCarried(Player player, String key) {
        key = key.toUpperCase();
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (key.equals(getItemKey(stack))) total += stack.getAmount();
            total += countInContainer(stack, key);
        }
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand.getType() != Material.AIR) {
            if (key.equals(getItemKey(offhand))) total += offhand.getAmount();
            total += countInContainer(offhand, key);
        }
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor == null || armor.getType() == Material.AIR) continue;
            if (key.equals(getItemKey(armor))) total += armor.getAmount();
            total += countInContainer(armor, key);
        }
        return total;
    }

    public int countInInventory(Player player, String key) {
        key = key.toUpperCase();
        int total = countCarried(player, key);
        // The ender chest is added on top of the carried count, with the same recursion into
        // containers.
        for (ItemStack stack : player.getEnderChest().getContents()) {
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (key.equals(getItemKey(stack))) total += stack.getAmount();
            total += countInContainer(stack, key);
        }
        return total;
    }

    public void notifyPlayer(Player player, String key, int limit) {
        // Bans send no message, and the config can turn messages off.
        if (limit == 0) return;
        if (!plugin.getConfig().getBoolean("settings.notify-player", true)) return;
        long now = System.currentTimeMillis();
        Map<String, Long> playerCooldowns = notifyCooldown
                .computeIfAbsent(player.getUniqueId(), k -> new HashMap<>());
        Long last = playerCooldowns.get(key);
        // With a 15000 ms cooldown, a message at t=0 blocks one at t=10s but allows one at t=15s;
        // the timestamp is only updated when a message is actually sent.
        if (last != null && (now - last) < COOLDOWN_MS) return;
        playerCooldowns.put(key, now);
        String msg = plugin.getConfig().getString("settings.notify-message",
                "&9&lMax limit for &b&l{item} &9&lis &b&l{limit}&9&l.");
        // Fills the {limit} and {item} placeholders, the item using its readable display name.
        msg = msg.replace("{limit}", String.valueOf(limit))
                .replace("{item}",  getDisplayName(key));
        player.sendMessage(colorize(msg));
    }

    public boolean shouldDropExcess() {
        return plugin.getConfig().getBoolean("settings.drop-excess", true);
    }

    public long getSweepIntervalTicks() {
        long ticks = plugin.getConfig().getLong("settings.sweep-interval-ticks", 20L);
        // Values of 0 or below are clamped to 1 tick; the default is 20.
        return Math.max(1L, ticks);
    }

    /**
     * Replaces every '&', including one not followed by a valid color code.
     */
    public static String colorize(String s) { return s.replace('&', '§'); }
}
