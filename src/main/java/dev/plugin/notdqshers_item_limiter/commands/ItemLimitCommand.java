/*
 * Runs the /itemlimit command and completes its first word. A reload works for any sender: it
 * reloads the limits, restarts the plug-in's sweep task and reports the limit and banned counts.
 * All other calls need a player. "limits", "banned" and "remove" open the matching screen, and no
 * argument opens the main screen. Any other word returns false, so the command's usage is shown.
 */
package dev.plugin.notdqshers_item_limiter.commands;

import dev.plugin.notdqshers_item_limiter.Notdqshers_item_limiter;
import dev.plugin.notdqshers_item_limiter.gui.LimitGUI;
import dev.plugin.notdqshers_item_limiter.managers.ItemLimitManager;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /itemlimit: opens the limit screens, or reloads config.yml and restarts the sweep. */
public class ItemLimitCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the only words accepted as the first argument, and tab completion lists matches in
     * this order.
     */
    private static final List<String> SUBCOMMANDS = List.of("limits", "banned", "remove", "reload");

    private final Notdqshers_item_limiter plugin;
    private final ItemLimitManager limitManager;
    private final LimitGUI limitGUI;

    public ItemLimitCommand(Notdqshers_item_limiter plugin, ItemLimitManager limitManager, LimitGUI limitGUI) {
        this.plugin       = plugin;
        this.limitManager = limitManager;
        this.limitGUI     = limitGUI;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lower-cased so that "RELOAD" or "Limits" match; any arguments after the first are
        // ignored.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();

        if (sub.equals("reload")) {
            limitManager.loadLimits();
            // Restart so a changed sweep-interval-ticks takes effect.
            plugin.startSweepTask();
            sender.sendMessage(ItemLimitManager.colorize("&9Item limits reloaded. &1Active limits: &b"
                    + limitManager.getLimitCount() + " &1| Banned: &c" + limitManager.getBannedCount()));
            return true;
        }
        // Checked before the player test, so a console typing an unknown word gets the usage
        // rather than the players-only message.
        if (!sub.isEmpty() && !SUBCOMMANDS.contains(sub)) return false; // shows the usage

        if (!(sender instanceof Player player)) {
            sender.sendMessage(ItemLimitManager.colorize("&9Only players can open the item limit menus."));
            return true;
        }
        switch (sub) {
            case "limits" -> limitGUI.openLimitsGUI(player);
            case "banned" -> limitGUI.openBannedGUI(player);
            case "remove" -> limitGUI.openRemoveLimitGUI(player);
            default       -> limitGUI.openGUI(player);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) return List.of();
        String typed = args[0].toLowerCase();
        // Prefix match on the lower-cased input: "re" gives reload and remove, and an empty word
        // gives all four.
        return SUBCOMMANDS.stream().filter(s -> s.startsWith(typed)).toList();
    }
}
