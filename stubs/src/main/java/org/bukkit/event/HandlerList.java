// Stand-in for the Bukkit API (stubs/): the stand-in's handlers live in the host's plug-in manager.
package org.bukkit.event;

import org.bukkit.Bukkit;

import host.HostServer;

public final class HandlerList {
    private HandlerList() {}

    public static void unregisterAll(Listener listener) {
        ((HostServer) Bukkit.getServer()).unregisterAll(listener);
    }
}
