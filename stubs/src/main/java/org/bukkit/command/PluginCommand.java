// Stand-in for the Bukkit API (stubs/): a plug-in's command; the host runs it through execute and tabComplete.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, String permission) {
        super(name, usage, permission);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Checks the permission, runs the executor, and shows the usage when it returns false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (testPermission(sender) && !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (completer == null || !testPermissionSilent(sender)) return List.of();
        return completer.onTabComplete(sender, this, label, args);
    }
}
