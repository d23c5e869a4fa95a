// Part of the Bukkit stand-in (stubs/): item meta. A name and lore; the nested kinds add a potion's base type,
// a bundle's items or a shulker box's block state with its 27 slots.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/**
 * Only a display name and lore are held here, while Bukkit's item meta also carries enchantments,
 * item flags and more. None of that exists in this class or counts in similar().
 */
public class HostMeta implements ItemMeta, Cloneable {
    private String displayName;
    private List<String> lore;

    /** The meta a new item of this type starts with; air has none. */
    public static ItemMeta forType(Material type) {
        if (type == Material.AIR) return null;
        if (type.name().endsWith("POTION") || type == Material.TIPPED_ARROW) return new Potion();
        if (type == Material.BUNDLE) return new Bundle();
        // Only shulker boxes get block-state meta in this class; in Bukkit, other container blocks
        // such as chests and furnaces have it too.
        if (type.name().endsWith("SHULKER_BOX")) return new Shulker();
        return new HostMeta();
    }

    public static ItemMeta copy(ItemMeta meta) { return ((HostMeta) meta).copy(); }

    /** How the host prints a stack: type, amount, then what its meta holds. */
    public static String describe(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) return "-";
        return stack.getType() + " x" + stack.getAmount() + ((HostMeta) stack.getItemMeta()).details();
    }

    /** Same type and same meta: such stacks merge. */
    public static boolean similar(ItemStack a, ItemStack b) {
        return a.getType() == b.getType() && ((HostMeta) a.getItemMeta()).details().equals(((HostMeta) b.getItemMeta()).details());
    }

    String details() {
        return (displayName == null ? "" : " \"" + displayName + "\"")
                + (lore == null || lore.isEmpty() ? "" : " [" + String.join(" | ", lore) + "]");
    }

    HostMeta copy() {
        try {
            HostMeta copy = (HostMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setDisplayName(String name) { displayName = name; }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    static final class Potion extends HostMeta implements PotionMeta {
        private PotionType base;

        @Override
        public PotionType getBasePotionType() { return base; }

        @Override
        public void setBasePotionType(PotionType type) { base = type; }

        @Override
        String details() { return (base == null ? "" : " (" + base + ")") + super.details(); }
    }

    static final class Bundle extends HostMeta implements BundleMeta {
        private List<ItemStack> items = new ArrayList<>();

        @Override
        public List<ItemStack> getItems() { return copies(items); }

        @Override
        public void setItems(List<ItemStack> items) { this.items = items == null ? new ArrayList<>() : copies(items); }

        private static List<ItemStack> copies(List<ItemStack> items) {
            return items.stream().map(ItemStack::clone).collect(Collectors.toCollection(ArrayList::new));
        }

        @Override
        HostMeta copy() {
            Bundle copy = (Bundle) super.copy();
            copy.items = copies(items);
            return copy;
        }

        @Override
        String details() {
            return super.details() + " {" + items.stream().map(HostMeta::describe).collect(Collectors.joining(", ")) + "}";
        }
    }

    static final class Shulker extends HostMeta implements BlockStateMeta {
        private ShulkerState state = new ShulkerState(new HostInventory(27, "Shulker Box"));

        @Override
        public BlockState getBlockState() { return state.copy(); }

        @Override
        public void setBlockState(BlockState state) { this.state = ((ShulkerState) state).copy(); }

        @Override
        HostMeta copy() {
            Shulker copy = (Shulker) super.copy();
            copy.state = state.copy();
            return copy;
        }

        @Override
        String details() { return super.details() + " {" + state.inventory.describe() + "}"; }
    }

    record ShulkerState(HostInventory inventory) implements ShulkerBox {
        @Override
        public Inventory getInventory() { return inventory; }

        ShulkerState copy() { return new ShulkerState(inventory.copy()); }
    }
}
