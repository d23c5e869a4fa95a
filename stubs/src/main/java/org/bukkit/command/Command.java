// Stand-in for the Bukkit API (stubs/): a command as plugin.yml declares it.
package org.bukkit.command;

public abstract class Command {
    protected final String name;
    protected final String usage;
    protected final String permission;

    protected Command(String name, String usage, String permission) {
        this.name = name;
        this.usage = usage;
        this.permission = permission;
    }

    public boolean testPermissionSilent(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /** True when the sender may run it; else tells the sender so. */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) return true;
        sender.sendMessage("You do not have permission to use /" + name + ".");
        return false;
    }
}
