// Stand-in for the Bukkit API (stubs/).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
