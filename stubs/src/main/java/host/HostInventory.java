// Part of the Bukkit stand-in (stubs/): an inventory of slots with a title; the nested kind is a player's inventory.
package host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.StringJoiner;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HostInventory implements Inventory {
    final String title;
    private final ItemStack[] slots;

    HostInventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() { return slots.length; }

    /** The item in a slot, or null where it is empty. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) { slots[index] = item; }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        // Items past the inventory's size are dropped silently here, unlike Bukkit, which throws
        // IllegalArgumentException for a longer array.
        for (int i = 0; i < slots.length; i++) slots[i] = i < items.length ? items[i] : null;
    }

    @Override
    public ItemStack[] getStorageContents() { return getContents(); }

    /** How many slots, from the first, addItem may fill. */
    int addable() { return slots.length; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int arg = 0; arg < items.length; arg++) {
            ItemStack rest = items[arg].clone();
            int max = rest.getType().getMaxStackSize();
            // First pass tops up like stacks, the second fills empty slots.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < addable() && rest.getAmount() > 0; i++) {
                    ItemStack there = getItem(i);
                    if (pass == 0 ? there == null || !HostMeta.similar(there, rest) : there != null) continue;
                    int have = there == null ? 0 : there.getAmount();
                    int put = Math.min(rest.getAmount(), max - have);
                    if (put <= 0) continue;
                    slots[i] = HostPlayer.withAmount(rest, have + put);
                    rest.setAmount(rest.getAmount() - put);
                }
            }
            if (rest.getAmount() > 0) leftover.put(arg, rest);
        }
        return leftover;
    }

    HostInventory copy() {
        HostInventory copy = new HostInventory(slots.length, title);
        for (int i = 0; i < slots.length; i++) copy.slots[i] = slots[i] == null ? null : slots[i].clone();
        return copy;
    }

    /** Each filled slot as "index: item". */
    String describe() {
        StringJoiner joiner = new StringJoiner(", ");
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) joiner.add(i + ": " + HostMeta.describe(slots[i]));
        }
        return joiner.toString();
    }

    /** 0-35 storage (0-8 the hotbar), 36-39 armour from boots to helmet, 40 the off hand. */
    static final class OfPlayer extends HostInventory implements PlayerInventory {
        int heldSlot;

        OfPlayer() {
            super(41, "Inventory");
        }

        @Override
        int addable() { return 36; }

        @Override
        public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }

        @Override
        public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }

        @Override
        public ItemStack getItemInOffHand() { return orAir(getItem(40)); }

        @Override
        public void setItemInOffHand(ItemStack item) { setItem(40, item); }

        @Override
        public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

        @Override
        public void setArmorContents(ItemStack[] items) {
            for (int i = 0; i < 4; i++) setItem(36 + i, items[i]);
        }

        private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
    }
}
