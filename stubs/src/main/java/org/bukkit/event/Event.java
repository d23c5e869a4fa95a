// Stand-in for the Bukkit API (stubs/): an event handed to listeners; the stand-in keeps every event's cancelled flag here.
package org.bukkit.event;

public abstract class Event {
    /**
     * Bukkit keeps this flag only on Cancellable events.
     */
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
