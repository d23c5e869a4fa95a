// Stand-in for the Bukkit API (stubs/): a click on a raw slot of an open view (left, right, shift or a hotbar key).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;
    private final String click;
    private final InventoryAction action;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, int rawSlot, String click, InventoryAction action, int hotbarButton) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarButton = hotbarButton;
    }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public int getRawSlot() { return rawSlot; }

    /**
     * A shift click counts as a left click here, while Bukkit also has a shift-right click that
     * this stub cannot express.
     */
    public boolean isLeftClick() { return click.equals("left") || click.equals("shift"); }

    public boolean isRightClick() { return click.equals("right"); }

    public InventoryAction getAction() { return action; }

    public int getHotbarButton() { return hotbarButton; }

    public ItemStack getCursor() { return view.getCursor(); }

    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
}
