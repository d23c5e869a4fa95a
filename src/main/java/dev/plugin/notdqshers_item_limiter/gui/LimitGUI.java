/*
 * Builds and runs chest menus for managing item limits and bans: an editable main list, a
 * read-only list of active limits, a banned-items list, a remove-limit list and a per-item deposit
 * screen. Every menu is recognised only by its title prefix, and the shared click handler routes
 * each click to a handler that cancels it, acts through the manager and reopens the menu. The main
 * list keeps each player's page in playerPage, while the other lists read their page back out of
 * the title. Each deposit screen registers its own DepositSession listener, which accepts only the
 * chosen item in the 45 top slots, saves their total as the limit on Confirm, returns the items,
 * unregisters itself and reopens the main list a tick later. inDepositGUI marks players whose
 * session is live, so the shared handlers cancel clicks on a deposit screen once its session has
 * finished.
 */
package dev.plugin.notdqshers_item_limiter.gui;

import dev.plugin.notdqshers_item_limiter.managers.ItemLimitManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Its handlers receive click, drag and close events for every inventory view, so each one first
 * filters by title prefix and ignores views that are not its own.
 */
public class LimitGUI implements Listener {

    /**
     * Item slots per page in every list menu, which is rows 0-4 of the 54-slot chest. It also
     * drives page math: maxPage = (n - 1) / 45, so 45 keys give page 0 only and 46 keys give pages
     * 0 and 1.
     */
    private static final int MAIN_GRID = 45;
    // Layout: 0-44 grid, row 5 buttons
    private static final int MAIN_PREV = 45;
    private static final int MAIN_ADD = 47;
    private static final int MAIN_INFO = 49;
    private static final int MAIN_CLOSE = 51;
    private static final int MAIN_NEXT = 53;

    /**
     * DEP_CANCEL also marks the edge of the deposit area. Every loop and check in DepositSession
     * treats slots below 45 as deposit slots.
     */
    private static final int DEP_CANCEL = 45;
    private static final int DEP_BAN = 46;
    private static final int DEP_CLEAR = 47;
    private static final int DEP_INFO = 49;
    private static final int DEP_CONFIRM = 53;

    /**
     * Titles are the only way the menus are told apart, and every check uses startsWith, so no
     * prefix may begin another. The list handlers strip prefix + "Page " to recover the page, so
     * changing the title format breaks paging.
     */
    private static final String MAIN_TITLE = "§9§lItem Limits — ";
    private static final String DEP_TITLE  = "§bLimit: ";
    private static final String LIMITS_TITLE    = "§9§lActive Limits — ";
    private static final String BANNED_TITLE    = "§c§lBanned Items — ";
    private static final String REMOVE_LIMIT_TITLE = "§9§lRemove Limit — ";

    private final JavaPlugin plugin;
    private final ItemLimitManager manager;
    /**
     * Last page shown in the main list for each player. Only openGUI writes it. openGUI(Player)
     * and DepositSession read it to return the player to the same page.
     */
    private final Map<UUID, Integer> playerPage = new HashMap<>();
    /**
     * Holds players who have one of these menus open. Each open method adds the player after
     * opening, and onInventoryClose removes them. It is read through hasOpenSession.
     */
    private final Set<UUID> openSessions = new HashSet<>();
    /**
     * Holds players whose DepositSession is still live. finish() or a close of any of these menus
     * removes them.
     */
    private final Set<UUID> inDepositGUI = new HashSet<>();

    public LimitGUI(JavaPlugin plugin, ItemLimitManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    // ── Main list ──────────────────────────────────────────────────────────────

    public void openGUI(Player player) {
        // Falls back to page 0 when the player has not opened the main list before.
        openGUI(player, playerPage.getOrDefault(player.getUniqueId(), 0));
    }

    public void openGUI(Player player, int requestedPage) {
        List<String> keys = new ArrayList<>(manager.getActiveLimits().keySet());
        // With no keys the list still has one page, so the info book reads "Page 1 / 1" rather
        // than dividing -1.
        int maxPage = keys.isEmpty() ? 0 : (keys.size() - 1) / MAIN_GRID;
        // Clamps the request into [0, maxPage]. For example, 50 keys give maxPage 1, so a request
        // for 5 becomes 1 and a request for -1 becomes 0.
        int page    = Math.max(0, Math.min(requestedPage, maxPage));
        // The clamped page is stored, so handleMainClick maps slots against the page actually
        // shown.
        playerPage.put(player.getUniqueId(), page);

        // A holder-less 54-slot chest. The title carries the 1-based page number.
        Inventory inv = Bukkit.createInventory(null, 54, MAIN_TITLE + "Page " + (page + 1));

        // The grid is filled with panes first so unused slots are not empty, and the key icons
        // then overwrite the front slots.
        ItemStack gridFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        for (int i = 0; i < MAIN_GRID; i++) inv.setItem(i, gridFill);

        // Slices the key list for this page. Page 1 with 50 keys gives start 45 and end 50, so
        // five icons go into slots 0-4.
        int start = page * MAIN_GRID;
        int end   = Math.min(start + MAIN_GRID, keys.size());
        for (int i = start; i < end; i++) {
            inv.setItem(i - start, buildListIcon(keys.get(i), manager.getLimit(keys.get(i))));
        }

        ItemStack barFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        for (int s = MAIN_GRID; s < 54; s++) inv.setItem(s, barFill);

        // Both arrows are always present. Only the lore shows whether a page exists, and the click
        // handler checks the bounds again.
        inv.setItem(MAIN_PREV, named(new ItemStack(Material.ARROW), "§9§l← Previous Page",
                page > 0 ? List.of("§1Click to go back") : List.of("§8No previous page")));
        inv.setItem(MAIN_ADD, named(new ItemStack(Material.LIGHT_BLUE_STAINED_GLASS_PANE), "§b§l+ Add / Edit Limit",
                List.of("§1Hold an item in your main hand", "§1then click here.", "",
                        "§9Place items in the next screen —", "§9however many you place = the limit.")));
        inv.setItem(MAIN_INFO, named(new ItemStack(Material.BOOK), "§9§lItem Limits",
                List.of("§1Active limits: §b" + manager.getLimitCount(),
                        "§1Banned items: §c" + manager.getBannedCount(),
                        "§1Page: §b" + (page + 1) + " §1/ §b" + (maxPage + 1), "",
                        "§1Left-click an item to edit.", "§9Right-click an item to remove.")));
        inv.setItem(MAIN_CLOSE, named(new ItemStack(Material.BARRIER), "§1§lClose",
                List.of("§1Close this menu")));
        inv.setItem(MAIN_NEXT, named(new ItemStack(Material.ARROW), "§9§lNext Page →",
                page < maxPage ? List.of("§1Click to go forward") : List.of("§8No next page")));

        // The player is added after openInventory. Opening over one of these menus fires a close
        // for the old view, which removes the player from openSessions, so adding first would be
        // undone.
        player.openInventory(inv);
        openSessions.add(player.getUniqueId());
    }

    public void openLimitsGUI(Player player) { openLimitsGUI(player, 0); }

    /**
     * Same layout as the main list but read-only and without an Add button. It does not store the
     * page in playerPage, so its handler parses the page from the title.
     */
    public void openLimitsGUI(Player player, int requestedPage) {
        List<String> keys = new ArrayList<>(manager.getActiveLimits().keySet());
        int maxPage = keys.isEmpty() ? 0 : (keys.size() - 1) / MAIN_GRID;
        int page    = Math.max(0, Math.min(requestedPage, maxPage));

        Inventory inv = Bukkit.createInventory(null, 54, LIMITS_TITLE + "Page " + (page + 1));

        ItemStack gridFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        for (int i = 0; i < MAIN_GRID; i++) inv.setItem(i, gridFill);

        int start = page * MAIN_GRID;
        int end   = Math.min(start + MAIN_GRID, keys.size());
        for (int i = start; i < end; i++) {
            inv.setItem(i - start, buildViewIcon(keys.get(i), manager.getLimit(keys.get(i))));
        }

        ItemStack barFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        for (int s = MAIN_GRID; s < 54; s++) inv.setItem(s, barFill);

        inv.setItem(MAIN_PREV, named(new ItemStack(Material.ARROW), "§9§l← Previous",
                page > 0 ? List.of("§1Click to go back") : List.of("§8No previous page")));
        inv.setItem(MAIN_INFO, named(new ItemStack(Material.BOOK), "§9§lAll Active Limits",
                List.of("§1Limited: §b" + manager.getLimitCount(),
                        "§1Banned: §c" + manager.getBannedCount(),
                        "§1Page: §b" + (page + 1) + " §1/ §b" + (maxPage + 1))));
        inv.setItem(MAIN_CLOSE, named(new ItemStack(Material.BARRIER), "§1§lClose",
                List.of("§1Close this menu")));
        inv.setItem(MAIN_NEXT, named(new ItemStack(Material.ARROW), "§9§lNext →",
                page < maxPage ? List.of("§1Click to go forward") : List.of("§8No next page")));

        player.openInventory(inv);
        openSessions.add(player.getUniqueId());
    }

    /**
     * HIGH priority lets these cancellations land after lower-priority listeners have run.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();

        // Dispatch goes by title. A deposit screen with a live session gets no handling here,
        // because its DepositSession listener decides; this only locks a deposit screen whose
        // session has finished.
        if (title.startsWith(MAIN_TITLE))         handleMainClick(event, player);
        else if (title.startsWith(LIMITS_TITLE))  handleLimitsClick(event, player, title);
        else if (title.startsWith(BANNED_TITLE))  handleBannedClick(event, player, title);
        else if (title.startsWith(REMOVE_LIMIT_TITLE)) handleRemoveLimitClick(event, player, title);
        // A finished deposit screen stays open until the main list reopens next tick
        else if (title.startsWith(DEP_TITLE) && !isInDepositGUI(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Same lock as for clicks: a drag on a finished deposit screen is cancelled until the main
        // list replaces it.
        if (event.getWhoClicked() instanceof Player player && event.getView().getTitle().startsWith(DEP_TITLE)
                && !isInDepositGUI(player)) event.setCancelled(true);
    }

    /**
     * Cancels every click first, so nothing can be moved, including in the player's own inventory.
     * Raw slots 54 and up match no branch below.
     */
    private void handleMainClick(InventoryClickEvent event, Player player) {
        event.setCancelled(true);
        int slot    = event.getRawSlot();
        // The page comes from playerPage rather than the title, since openGUI always stores the
        // page it shows.
        int page    = playerPage.getOrDefault(player.getUniqueId(), 0);
        List<String> keys = new ArrayList<>(manager.getActiveLimits().keySet());

        // Previous does nothing on the first page but still consumes the click.
        if (slot == MAIN_PREV) { if (page > 0) openGUI(player, page - 1); return; }
        if (slot == MAIN_NEXT) {
            int maxPage = keys.isEmpty() ? 0 : (keys.size() - 1) / MAIN_GRID;
            if (page < maxPage) openGUI(player, page + 1);
            return;
        }
        if (slot == MAIN_CLOSE) { player.closeInventory(); return; }
        if (slot == MAIN_INFO)  return;

        if (slot == MAIN_ADD) {
            // The Add button works from the item in the main hand. An empty hand or an item the
            // manager gives no key for stops with a message.
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held.getType() == Material.AIR) {
                player.sendMessage(ItemLimitManager.colorize("&9Hold an item in your main hand first!")); return;
            }
            String key = manager.getItemKey(held);
            if (key == null) { player.sendMessage(ItemLimitManager.colorize("&9That item cannot be limited.")); return; }
            openDepositGUI(player, key);
            return;
        }

        // Maps a grid slot to its key. Page 2, slot 3 gives index 93. Filler slots past the last
        // key return without acting.
        if (slot >= 0 && slot < MAIN_GRID) {
            int idx = page * MAIN_GRID + slot;
            if (idx >= keys.size()) return;
            String key = keys.get(idx);
            // Right-click removes the limit and redraws the same page; openGUI clamps if that page
            // is now empty. Left-click opens the deposit screen, which always starts at zero
            // placed items.
            if (event.isRightClick()) {
                manager.removeLimit(key);
                player.sendMessage(ItemLimitManager.colorize("&bRemoved limit for &9" + manager.getDisplayName(key) + "&b."));
                openGUI(player, page);
            } else if (event.isLeftClick()) {
                openDepositGUI(player, key);
            }
        }
    }

    /**
     * A read-only view, so only Previous, Next and Close act. The page is taken from the title:
     * "... Page 3" strips to "3" and becomes index 2. If parsing fails, page 0 is used.
     */
    private void handleLimitsClick(InventoryClickEvent event, Player player, String title) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        List<String> keys = new ArrayList<>(manager.getActiveLimits().keySet());
        int maxPage = keys.isEmpty() ? 0 : (keys.size() - 1) / MAIN_GRID;
        int page = 0;
        try { page = Integer.parseInt(title.replace(LIMITS_TITLE + "Page ", "").trim()) - 1; } catch (NumberFormatException ignored) {}
        // Previous and Next act only when the target page exists.
        if (slot == MAIN_PREV && page > 0)  { openLimitsGUI(player, page - 1); return; }
        if (slot == MAIN_NEXT && page < maxPage) { openLimitsGUI(player, page + 1); return; }
        if (slot == MAIN_CLOSE) player.closeInventory();
    }

    // ── Banned items list ──────────────────────────────────────────────────────

    public void openBannedGUI(Player player)      { openBannedGUI(player, 0); }
    /**
     * Lists keys from the manager's banned-items map.
     */
    public void openBannedGUI(Player player, int requestedPage) {
        List<String> keys = new ArrayList<>(manager.getBannedItems().keySet());
        int maxPage = keys.isEmpty() ? 0 : (keys.size() - 1) / MAIN_GRID;
        int page    = Math.max(0, Math.min(requestedPage, maxPage));

        Inventory inv = Bukkit.createInventory(null, 54, BANNED_TITLE + "Page " + (page + 1));

        ItemStack gridFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        for (int i = 0; i < MAIN_GRID; i++) inv.setItem(i, gridFill);

        int start = page * MAIN_GRID;
        int end   = Math.min(start + MAIN_GRID, keys.size());
        for (int i = start; i < end; i++) inv.setItem(i - start, buildBannedIcon(keys.get(i)));

        ItemStack barFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        for (int s = MAIN_GRID; s < 54; s++) inv.setItem(s, barFill);

        inv.setItem(MAIN_PREV, named(new ItemStack(Material.ARROW), "§9§l← Previous Page",
                page > 0 ? List.of("§1Click to go back") : List.of("§8No previous page")));
        // The total comes from the key list this page was built from.
        inv.setItem(MAIN_INFO, named(new ItemStack(Material.BOOK), "§c§lBanned Items",
                List.of("§1Total banned: §c" + keys.size(),
                        "§1Page: §b" + (page + 1) + " §1/ §b" + (maxPage + 1), "",
                        "§9Click any item below to unban it.")));
        inv.setItem(MAIN_CLOSE, named(new ItemStack(Material.BARRIER), "§1§lClose",
                List.of("§1Close this menu")));
        inv.setItem(MAIN_NEXT, named(new ItemStack(Material.ARROW), "§9§lNext Page →",
                page < maxPage ? List.of("§1Click to go forward") : List.of("§8No next page")));

        player.openInventory(inv);
        openSessions.add(player.getUniqueId());
    }

    /**
     * Cancels every click. The page is parsed from the title in the same way as in the
     * active-limits view.
     */
    private void handleBannedClick(InventoryClickEvent event, Player player, String title) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        List<String> keys = new ArrayList<>(manager.getBannedItems().keySet());
        int maxPage = keys.isEmpty() ? 0 : (keys.size() - 1) / MAIN_GRID;
        int page = 0;
        try { page = Integer.parseInt(title.replace(BANNED_TITLE + "Page ", "").trim()) - 1; } catch (NumberFormatException ignored) {}

        if (slot == MAIN_PREV) { if (page > 0) openBannedGUI(player, page - 1); return; }
        if (slot == MAIN_NEXT) { if (page < maxPage) openBannedGUI(player, page + 1); return; }
        if (slot == MAIN_CLOSE) { player.closeInventory(); return; }
        if (slot == MAIN_INFO) return;

        // A click on an icon unbans that key at once, with no confirmation step.
        if (slot >= 0 && slot < MAIN_GRID) {
            int idx = page * MAIN_GRID + slot;
            if (idx >= keys.size()) return;
            String key = keys.get(idx);
            manager.unbanItem(key);
            player.sendMessage(ItemLimitManager.colorize("&b" + manager.getDisplayName(key) + " &9has been unbanned."));
            // Rebuild page
            int newSize = manager.getBannedItems().size();
            int newMax  = newSize == 0 ? 0 : (newSize - 1) / MAIN_GRID;
            openBannedGUI(player, Math.min(page, newMax));
        }
    }

    // ── Remove Limit list ─────────────────────────────────────────────────────

    public void openRemoveLimitGUI(Player player) { openRemoveLimitGUI(player, 0); }

    public void openRemoveLimitGUI(Player player, int requestedPage) {
        // Reads getLimitedItems rather than getActiveLimits, so its list can differ from the main
        // list.
        List<String> keys = new ArrayList<>(manager.getLimitedItems().keySet());
        int maxPage = keys.isEmpty() ? 0 : (keys.size() - 1) / MAIN_GRID;
        int page    = Math.max(0, Math.min(requestedPage, maxPage));

        Inventory inv = Bukkit.createInventory(null, 54, REMOVE_LIMIT_TITLE + "Page " + (page + 1));

        ItemStack gridFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        for (int i = 0; i < MAIN_GRID; i++) inv.setItem(i, gridFill);

        int start = page * MAIN_GRID;
        int end   = Math.min(start + MAIN_GRID, keys.size());
        for (int i = start; i < end; i++) inv.setItem(i - start, buildRemoveLimitIcon(keys.get(i), manager.getLimit(keys.get(i))));

        ItemStack barFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        for (int s = MAIN_GRID; s < 54; s++) inv.setItem(s, barFill);

        inv.setItem(MAIN_PREV, named(new ItemStack(Material.ARROW), "§9§l← Previous Page",
                page > 0 ? List.of("§1Click to go back") : List.of("§8No previous page")));
        inv.setItem(MAIN_INFO, named(new ItemStack(Material.BOOK), "§9§lLimited Items",
                List.of("§1Total limited: §b" + keys.size(),
                        "§1Page: §b" + (page + 1) + " §1/ §b" + (maxPage + 1), "",
                        "§9Click any item below to remove its limit.")));
        inv.setItem(MAIN_CLOSE, named(new ItemStack(Material.BARRIER), "§1§lClose",
                List.of("§1Close this menu")));
        inv.setItem(MAIN_NEXT, named(new ItemStack(Material.ARROW), "§9§lNext Page →",
                page < maxPage ? List.of("§1Click to go forward") : List.of("§8No next page")));

        player.openInventory(inv);
        openSessions.add(player.getUniqueId());
    }

    /**
     * Same paging and title parsing as the banned list. A click on an icon removes that key's
     * limit.
     */
    private void handleRemoveLimitClick(InventoryClickEvent event, Player player, String title) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        List<String> keys = new ArrayList<>(manager.getLimitedItems().keySet());
        int maxPage = keys.isEmpty() ? 0 : (keys.size() - 1) / MAIN_GRID;
        int page = 0;
        try { page = Integer.parseInt(title.replace(REMOVE_LIMIT_TITLE + "Page ", "").trim()) - 1; } catch (NumberFormatException ignored) {}

        if (slot == MAIN_PREV) { if (page > 0) openRemoveLimitGUI(player, page - 1); return; }
        if (slot == MAIN_NEXT) { if (page < maxPage) openRemoveLimitGUI(player, page + 1); return; }
        if (slot == MAIN_CLOSE) { player.closeInventory(); return; }
        if (slot == MAIN_INFO) return;

        if (slot >= 0 && slot < MAIN_GRID) {
            int idx = page * MAIN_GRID + slot;
            if (idx >= keys.size()) return;
            String key = keys.get(idx);
            manager.removeLimit(key);
            player.sendMessage(ItemLimitManager.colorize("&b" + manager.getDisplayName(key) + " &9limit removed. It is now unrestricted."));
            // Steps back a page when removing the last icon left the current page empty.
            int newSize = manager.getLimitedItems().size();
            int newMax  = newSize == 0 ? 0 : (newSize - 1) / MAIN_GRID;
            openRemoveLimitGUI(player, Math.min(page, newMax));
        }
    }

    // ── Close cleanup ──────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // A close of any of these menus clears both sets. When one menu replaces another, this
        // runs for the old view before the open method re-adds the player.
        if (!(event.getPlayer() instanceof Player player)) return;
        String title = event.getView().getTitle();
        if (title.startsWith(MAIN_TITLE) || title.startsWith(DEP_TITLE)
                || title.startsWith(LIMITS_TITLE) || title.startsWith(BANNED_TITLE)
                || title.startsWith(REMOVE_LIMIT_TITLE)) {
            openSessions.remove(player.getUniqueId());
            inDepositGUI.remove(player.getUniqueId());
        }
    }

    // ── Deposit GUI ────────────────────────────────────────────────────────────

    public void openDepositGUI(Player player, String key) {
        // Built on DEP_TITLE so both the shared handlers and DepositSession recognise the view.
        // The display name follows the prefix.
        String title = DEP_TITLE + manager.getDisplayName(key);
        Inventory inv = Bukkit.createInventory(null, 54, title);

        ItemStack barFill = glass(Material.BLACK_STAINED_GLASS_PANE, "§0");
        // Only the bottom row is filled. Slots 0-44 stay empty so items can be placed there.
        for (int s = DEP_CANCEL; s < 54; s++) inv.setItem(s, barFill);

        // Ban state when the screen opens picks the Ban or Unban button and the initial Confirm
        // text. refreshInfo and refreshBanButton keep them current later.
        boolean banned = manager.isBanned(key);

        inv.setItem(DEP_CANCEL, named(new ItemStack(Material.BARRIER), "§1§lCancel",
                List.of("§1Returns all items & goes back.")));
        inv.setItem(DEP_BAN, buildBanButton(key, banned));
        inv.setItem(DEP_CLEAR, named(glass(Material.RED_STAINED_GLASS_PANE, "§c"), "§c§lClear",
                List.of("§1Remove all placed items.")));
        // The info book starts at 0 placed items because the deposit slots are empty.
        inv.setItem(DEP_INFO, buildDepositInfo(key, 0, banned));

        // Confirm slot: only usable if not banned
        if (banned) {
            inv.setItem(DEP_CONFIRM, named(glass(Material.GRAY_STAINED_GLASS_PANE, "§8"),
                    "§8§lConfirm (item is banned)",
                    List.of("§1Unban the item first to set a limit.")));
        } else {
            inv.setItem(DEP_CONFIRM, named(glass(Material.GRAY_STAINED_GLASS_PANE, "§8"),
                    "§8§lConfirm (place items first)",
                    List.of("§1Place at least 1 item above.")));
        }

        // The order matters: open the view, mark the player, then register a new DepositSession
        // bound to this exact inventory. Each opening registers its own listener, which removes
        // itself in finish().
        player.openInventory(inv);
        openSessions.add(player.getUniqueId());
        inDepositGUI.add(player.getUniqueId());
        Bukkit.getPluginManager().registerEvents(new DepositSession(player, key, inv), plugin);
    }

    /**
     * Used by the shared handlers to decide whether a deposit-titled view is still run by a
     * session.
     */
    public boolean isInDepositGUI(Player player) { return inDepositGUI.contains(player.getUniqueId()); }

    /**
     * One instance per opened deposit screen. It holds the inventory it manages and the key being
     * limited. Every handler ignores events after finish(), events from other players, and views
     * not titled with DEP_TITLE.
     */
    private class DepositSession implements Listener {
        private final Player player;
        private final String key;
        private final Inventory inv;
        /**
         * Set once, in finish(). It stops late events and the delayed ban-reset task from acting
         * on a finished session.
         */
        private boolean finished = false;
        private boolean pendingBanConfirm = false; // two-click ban confirmation
        /**
         * -1 means no ban-reset timer is pending. Otherwise it holds the scheduler task ID so the
         * timer can be cancelled.
         */
        private int confirmTaskId = -1;

        DepositSession(Player player, String key, Inventory inv) {
            this.player = player;
            this.key    = key;
            this.inv    = inv;
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onClick(InventoryClickEvent e) {
            if (finished) return;
            if (!e.getWhoClicked().equals(player)) return;
            if (!e.getView().getTitle().startsWith(DEP_TITLE)) return;

            // Raw slots 0-53 are the chest, and 54 and up are the player's inventory, since
            // invSize is 54.
            int slot = e.getRawSlot();
            int invSize = inv.getSize();

            // Hotbar and off-hand swaps into deposit slots: only the limited item may go in
            InventoryAction action = e.getAction();
            // Number-key and off-hand swaps bring the item from the hotbar or off-hand rather than
            // the cursor, so the incoming item is looked up separately.
            if (action == InventoryAction.HOTBAR_SWAP || action == InventoryAction.HOTBAR_MOVE_AND_READD) {
                if (slot < DEP_CANCEL) {
                    int hotbarSlot = e.getHotbarButton(); // -1 for the off-hand swap key
                    ItemStack hotbarItem = hotbarSlot >= 0 ? player.getInventory().getItem(hotbarSlot) : player.getInventory().getItemInOffHand();
                    if (hotbarItem != null && hotbarItem.getType() != Material.AIR) {
                        // With the key on the left, a null key from getItemKey compares as
                        // unequal, so items the manager cannot key are rejected. An empty hotbar
                        // slot passes, which lets an item be swapped out.
                        if (!key.equalsIgnoreCase(manager.getItemKey(hotbarItem))) {
                            e.setCancelled(true);
                            player.sendMessage(ItemLimitManager.colorize("&9Only place &b" + manager.getDisplayName(key) + " &9here!"));
                            return;
                        }
                    }
                    // Allow valid hotbar swaps — refresh count after
                    plugin.getServer().getScheduler().runTask(plugin, this::refreshInfo);
                    return;
                }
            }

            // Cancel button
            if (slot == DEP_CANCEL) {
                // Cancel returns every placed item and ends the session before the main list
                // reopens. The page is read now and captured for the delayed task.
                e.setCancelled(true);
                disarmBanConfirm();
                returnItems();
                finish();
                int savedPage = playerPage.getOrDefault(player.getUniqueId(), 0);
                // Reopens the main list one tick later, after this click event completes. Until
                // then the finished view stays locked by the shared handlers.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> openGUI(player, savedPage), 1L);
                return;
            }

            // Ban / Unban button
            if (slot == DEP_BAN) {
                e.setCancelled(true);
                // Unbanning takes one click. Banning takes two clicks within the confirmation
                // window: the first arms the warning and the second performs the ban.
                if (manager.isBanned(key)) {
                    // Unban immediately, no confirm needed
                    manager.unbanItem(key);
                    player.sendMessage(ItemLimitManager.colorize("&b" + manager.getDisplayName(key) + " &9has been unbanned."));
                    refreshBanButton();
                    refreshInfo();
                } else {
                    if (!pendingBanConfirm) {
                        // First click — show warning
                        armBanConfirm();
                    } else {
                        // Second click — ban
                        disarmBanConfirm();
                        // On a confirmed ban, placed items are first handed back to the player's
                        // inventory, then the ban is recorded, then the button and info are
                        // redrawn.
                        clearDepositSlots();
                        manager.banItem(key);
                        player.sendMessage(ItemLimitManager.colorize("&c" + manager.getDisplayName(key) + " &9has been banned. Players carrying it will have it deleted."));
                        refreshBanButton();
                        refreshInfo();
                    }
                }
                return;
            }

            // Clear button
            if (slot == DEP_CLEAR) {
                // Clear also cancels any armed ban confirmation and redraws the normal ban button
                // before handing items back.
                e.setCancelled(true);
                disarmBanConfirm();
                refreshBanButton();
                clearDepositSlots();
                refreshInfo();
                return;
            }

            // Info button
            if (slot == DEP_INFO) { e.setCancelled(true); return; }

            // Confirm button
            if (slot == DEP_CONFIRM) {
                // Pressing Confirm drops any pending ban confirmation, so a later Ban click starts
                // over at the warning.
                e.setCancelled(true);
                disarmBanConfirm();
                refreshBanButton();

                if (manager.isBanned(key)) {
                    player.sendMessage(ItemLimitManager.colorize("&9Unban the item first before setting a limit."));
                    return;
                }
                // The limit is the total amount across all deposit slots. One stack of 64 plus one
                // of 16 saves a limit of 80, and a total of 0 saves nothing.
                int count = countDeposited();
                if (count < 1) {
                    player.sendMessage(ItemLimitManager.colorize("&9Place at least 1 item first!"));
                    return;
                }
                manager.saveLimit(key, count);
                player.sendMessage(ItemLimitManager.colorize("&bLimit for &9" + manager.getDisplayName(key) + " &bset to &9" + count + "&b."));
                // After saving, the placed items go back to the player, so depositing never
                // consumes them.
                returnItems();
                finish();
                int savedPage = playerPage.getOrDefault(player.getUniqueId(), 0);
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> openGUI(player, savedPage), 1L);
                return;
            }

            // Remaining filler slots of the button row
            if (slot > DEP_CANCEL && slot < invSize) { e.setCancelled(true); return; }

            // Deposit slots 0-44
            if (slot < DEP_CANCEL) {
                // Block any deposits for banned items
                if (manager.isBanned(key)) { e.setCancelled(true); player.sendMessage(ItemLimitManager.colorize("&9Unban the item before setting a limit.")); return; }

                // An empty cursor means a pickup, which is allowed so items can be removed. A full
                // cursor may only place or swap in the limited item.
                ItemStack cursor = e.getCursor();
                boolean hasCursor = cursor != null && cursor.getType() != Material.AIR;

                if (hasCursor) {
                    if (!key.equalsIgnoreCase(manager.getItemKey(cursor))) {
                        e.setCancelled(true);
                        player.sendMessage(ItemLimitManager.colorize("&9Only place &b" + manager.getDisplayName(key) + " &9here!"));
                        return;
                    }
                }
                // Contents change after the event, so the count is refreshed next tick.
                plugin.getServer().getScheduler().runTask(plugin, this::refreshInfo);
                return;
            }

            // Shift-click from player inventory into deposit slots
            if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                if (manager.isBanned(key)) { e.setCancelled(true); return; }
                ItemStack clicked = e.getCurrentItem();
                if (clicked != null && clicked.getType() != Material.AIR) {
                    if (!key.equalsIgnoreCase(manager.getItemKey(clicked))) {
                        e.setCancelled(true);
                        player.sendMessage(ItemLimitManager.colorize("&9Only place &b" + manager.getDisplayName(key) + " &9here!"));
                        return;
                    }
                    // The refresh is scheduled only when a real item was shift-clicked. Other
                    // actions in the player's inventory pass through uncancelled.
                    plugin.getServer().getScheduler().runTask(plugin, this::refreshInfo);
                }
            }
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onDrag(InventoryDragEvent e) {
            if (finished) return;
            if (!e.getWhoClicked().equals(player)) return;
            if (!e.getView().getTitle().startsWith(DEP_TITLE)) return;

            // While banned, all drags in this view are cancelled, even those only over the
            // player's inventory.
            if (manager.isBanned(key)) { e.setCancelled(true); return; }

            // If any dragged-over slot is a deposit slot, the dragged item (the old cursor) must
            // match the key. Drags only over the player's inventory pass.
            for (int slot : e.getRawSlots()) {
                if (slot < DEP_CANCEL) {
                    if (!key.equalsIgnoreCase(manager.getItemKey(e.getOldCursor()))) {
                        e.setCancelled(true);
                        player.sendMessage(ItemLimitManager.colorize("&9Only place &b" + manager.getDisplayName(key) + " &9here!"));
                        return;
                    }
                }
            }
            plugin.getServer().getScheduler().runTask(plugin, this::refreshInfo);
        }

        @EventHandler
        public void onClose(InventoryCloseEvent e) {
            // Closing without Confirm or Cancel still hands the items back and ends the session.
            // If Confirm or Cancel already finished it, nothing runs twice.
            if (!e.getPlayer().equals(player)) return;
            if (!e.getView().getTitle().startsWith(DEP_TITLE)) return;
            if (!finished) { disarmBanConfirm(); returnItems(); finish(); }
        }

        // ── Helpers ───────────────────────────────────────────────────────────

        private int countDeposited() {
            // Sums stack amounts, so the result can exceed one stack size. For example, 64 + 64 +
            // 3 gives 131.
            int total = 0;
            for (int i = 0; i < DEP_CANCEL; i++) {
                ItemStack s = inv.getItem(i);
                if (s != null && s.getType() != Material.AIR) total += s.getAmount();
            }
            return total;
        }

        /** Gives deposited items back to the player (dropping overflow) and empties the deposit slots. */
        private void clearDepositSlots() {
            for (int i = 0; i < DEP_CANCEL; i++) {
                ItemStack s = inv.getItem(i);
                if (s != null && s.getType() != Material.AIR) {
                    // addItem returns whatever did not fit. That part is dropped at the player's
                    // feet, and the slot is emptied so the items are not given back twice.
                    Map<Integer, ItemStack> leftover = player.getInventory().addItem(s);
                    leftover.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                    inv.setItem(i, null);
                }
            }
        }

        /**
         * Hands each deposit stack back, drops any overflow at the player's location and empties
         * the slot. Used when leaving the screen by Cancel, Confirm or close.
         */
        private void returnItems() {
            for (int i = 0; i < DEP_CANCEL; i++) {
                ItemStack s = inv.getItem(i);
                if (s != null && s.getType() != Material.AIR) {
                    Map<Integer, ItemStack> leftover = player.getInventory().addItem(s);
                    leftover.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                    inv.setItem(i, null);
                }
            }
        }

        /**
         * Shows the warning on the ban button and starts a 100-tick timer (5 seconds at 20 ticks
         * per second) that resets the button. Any earlier timer is cancelled first so only one
         * runs.
         */
        private void armBanConfirm() {
            pendingBanConfirm = true;
            inv.setItem(DEP_BAN, named(glass(Material.ORANGE_STAINED_GLASS_PANE, "§6"),
                    "§6§l⚠ CLICK AGAIN TO CONFIRM",
                    List.of("§7This will §cDELETE §7" + manager.getDisplayName(key),
                            "§7from every online player's inventory.", "",
                            "§7Confirm within §65 seconds§7.")));
            if (confirmTaskId != -1) plugin.getServer().getScheduler().cancelTask(confirmTaskId);
            confirmTaskId = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The timer does nothing if the session has finished, since the button belongs to
                // a closed screen.
                if (finished) return;
                pendingBanConfirm = false;
                confirmTaskId = -1;
                refreshBanButton();
            }, 100L).getTaskId(); // 5 seconds
        }

        /**
         * Only clears the flag and the timer. Callers that need the normal button back call
         * refreshBanButton themselves.
         */
        private void disarmBanConfirm() {
            pendingBanConfirm = false;
            if (confirmTaskId != -1) { plugin.getServer().getScheduler().cancelTask(confirmTaskId); confirmTaskId = -1; }
        }

        /**
         * Redraws the button from the manager's current ban state, not from the armed flag.
         */
        private void refreshBanButton() {
            inv.setItem(DEP_BAN, buildBanButton(key, manager.isBanned(key)));
        }

        /**
         * Rebuilds the info book and the Confirm button from the current deposit total and ban
         * state. Banned shows a disabled Confirm, a positive count shows the active one with that
         * count, and zero shows the "place items" state.
         */
        private void refreshInfo() {
            boolean banned = manager.isBanned(key);
            int count = countDeposited();
            inv.setItem(DEP_INFO, buildDepositInfo(key, count, banned));
            if (banned) {
                inv.setItem(DEP_CONFIRM, named(glass(Material.GRAY_STAINED_GLASS_PANE, "§8"),
                        "§8§lConfirm (item is banned)", List.of("§1Unban the item first to set a limit.")));
            } else if (count > 0) {
                inv.setItem(DEP_CONFIRM, named(glass(Material.LIGHT_BLUE_STAINED_GLASS_PANE, "§b"),
                        "§b§lConfirm — Limit: §9" + count,
                        List.of("§1Click to save §9" + count + " §1as the limit.",
                                "§1Items will be returned to you.")));
            } else {
                inv.setItem(DEP_CONFIRM, named(glass(Material.GRAY_STAINED_GLASS_PANE, "§8"),
                        "§8§lConfirm (place items first)", List.of("§1Place at least 1 item above.")));
            }
        }

        /**
         * Marks the session finished and drops the player from inDepositGUI, so the shared
         * handlers start locking the still-open view. It then cancels the timer and unregisters
         * this listener from every event, so it receives nothing further.
         */
        private void finish() {
            finished = true;
            inDepositGUI.remove(player.getUniqueId());
            if (confirmTaskId != -1) { plugin.getServer().getScheduler().cancelTask(confirmTaskId); confirmTaskId = -1; }
            HandlerList.unregisterAll(this);
        }
    }

    // ── Item builders ──────────────────────────────────────────────────────────

    private ItemStack buildBanButton(String key, boolean banned) {
        // A lime Unban button when the item is banned, a red Ban button otherwise.
        if (banned) {
            return named(glass(Material.LIME_STAINED_GLASS_PANE, "§a"),
                    "§a§lUNBAN", List.of("§7This item is currently §cbanned§7.", "§7Click to unban it."));
        } else {
            return named(glass(Material.RED_STAINED_GLASS_PANE, "§c"),
                    "§c§lBAN", List.of("§7Click to ban this item completely.",
                            "§7Banned items are §cdeleted §7from", "§7player inventories, not dropped."));
        }
    }

    /**
     * The icon is the manager's representative item with its name and lore replaced. A limit of 0
     * is shown as banned.
     */
    private ItemStack buildListIcon(String key, int limit) {
        ItemStack icon = manager.getRepresentativeItem(key);
        ItemMeta meta  = icon.getItemMeta();
        boolean banned = limit == 0;
        meta.setDisplayName((banned ? "§c§l" : "§9§l") + manager.getDisplayName(key));
        if (banned) {
            meta.setLore(List.of("§cBANNED §7— items are deleted", "",
                    "§9Left-click §1→ Edit", "§cRight-click §1→ Remove"));
        } else {
            meta.setLore(List.of("§1Limit: §b" + limit, "",
                    "§9Left-click §1→ Edit", "§cRight-click §1→ Remove"));
        }
        icon.setItemMeta(meta);
        return icon;
    }

    /**
     * Shows the current limit and a prompt to remove it.
     */
    private ItemStack buildRemoveLimitIcon(String key, int limit) {
        ItemStack icon = manager.getRepresentativeItem(key);
        ItemMeta meta  = icon.getItemMeta();
        meta.setDisplayName("§9§l" + manager.getDisplayName(key));
        meta.setLore(List.of("§1Limit: §b" + limit, "", "§aClick to remove this limit"));
        icon.setItemMeta(meta);
        return icon;
    }

    /**
     * Red name with a prompt to unban.
     */
    private ItemStack buildBannedIcon(String key) {
        ItemStack icon = manager.getRepresentativeItem(key);
        ItemMeta meta  = icon.getItemMeta();
        meta.setDisplayName("§c§l" + manager.getDisplayName(key));
        meta.setLore(List.of("§cBANNED §7— items are deleted", "", "§aClick to unban"));
        icon.setItemMeta(meta);
        return icon;
    }

    /**
     * Short read-only icon. A limit of 0 again reads as banned.
     */
    private ItemStack buildViewIcon(String key, int limit) {
        ItemStack icon = manager.getRepresentativeItem(key);
        ItemMeta meta  = icon.getItemMeta();
        boolean banned = limit == 0;
        meta.setDisplayName((banned ? "§c§l" : "§9§l") + manager.getDisplayName(key));
        meta.setLore(banned ? List.of("§cBANNED §7— items are deleted") : List.of("§1Limit: §b" + limit));
        icon.setItemMeta(meta);
        return icon;
    }

    /**
     * While banned, the book explains how to unban. Otherwise it shows the live placed count
     * passed in by the caller.
     */
    private ItemStack buildDepositInfo(String key, int count, boolean banned) {
        List<String> lore = new ArrayList<>();
        if (banned) {
            lore.add("§cThis item is currently BANNED.");
            lore.add("§7Players carrying it will have it deleted.");
            lore.add("");
            lore.add("§9Click the §aGREEN §9button to unban.");
        } else {
            lore.add("§1Place items in the slots above.");
            lore.add("§1However many you place = the limit.");
            lore.add("");
            lore.add("§1Currently placed: §b" + count);
            lore.add("");
            lore.add("§bConfirm §1to save  §cCancel §1to go back");
        }
        return named(new ItemStack(Material.BOOK), "§9§l" + manager.getDisplayName(key), lore);
    }

    // ── Utilities ──────────────────────────────────────────────────────────────

    private ItemStack glass(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta  = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Collections.emptyList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Sets the name and a mutable copy of the lore on the given stack and returns that same stack.
     */
    private ItemStack named(ItemStack item, String name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(new ArrayList<>(lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * True while the player has one of these menus open, as tracked by openSessions.
     */
    public boolean hasOpenSession(Player player) { return openSessions.contains(player.getUniqueId()); }
}
