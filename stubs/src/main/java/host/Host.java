// The start of the Bukkit stand-in (stubs/): does a Minecraft server's part for this plug-in and no more.
// It reads plugin.yml, creates and enables the main class, carries out one action per line of standard input
// (the README lists them), then disables the plug-in. Chat, the plug-in's log and what "show" prints go to the output.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.yaml.snakeyaml.Yaml;

public class Host {
    final HostServer server;
    final JavaPlugin plugin;

    /** Loads and enables the plug-in; its data folder is a folder named after it in pluginsFolder. */
    @SuppressWarnings("unchecked")
    public Host(File pluginsFolder, PrintStream out) throws Exception {
        server = new HostServer(out);
        Bukkit.setServer(server);
        Map<String, Object> yml;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        var description = new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version")), (String) yml.get("main"));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, command) -> server.commands.put(name,
                new PluginCommand(name, String.valueOf(command.getOrDefault("usage", "/" + name)), (String) command.get("permission"))));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((name, permission) ->
                server.permissionDefaults.put(name, String.valueOf(permission.getOrDefault("default", "op"))));

        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) { server.print("[" + description.getName() + "] " + record.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), logger);
        // Only onEnable runs here; a Bukkit server calls the plug-in's onLoad before enabling it,
        // which this host never does.
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(new File("target/plugins"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("! " + line + ": " + e);
            }
        }
        host.plugin.onDisable();
    }

    /** Carries out one action; the README lists them. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        switch (w[0]) {
            case "join" -> server.players.put(w[1], new HostPlayer(server, w[1], w.length > 2 && w[2].equals("op")));
            case "quit" -> server.quit(player(w[1]));
            case "cmd" -> server.dispatch(w[1].equals("console") ? server.console : player(w[1]), afterWord(line, 2));
            case "tab" -> server.print("tab: " + server.tabComplete(player(w[1]), afterWord(line, 2)));
            case "give" -> give(player(w[1]), w[2], item(w[3], w.length > 4 ? Integer.parseInt(w[4]) : 1));
            case "hold" -> player(w[1]).inventory.heldSlot = Integer.parseInt(w[2]);
            case "drop" -> server.world.dropItemNaturally(player(w[1]).getLocation(), w[2].matches("\\d+")
                    ? takeSlot(player(w[1]), Integer.parseInt(w[2])) : item(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "pickup" -> player(w[1]).pickUp();
            case "click" -> open(player(w[1])).click(Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left", w.length > 4 ? Integer.parseInt(w[4]) : -1);
            case "drag" -> open(player(w[1])).drag(Arrays.stream(w, 2, w.length).map(Integer::valueOf).toList());
            case "close" -> player(w[1]).closeInventory();
            case "grant", "revoke" -> player(w[1]).permissions.put(w[2], w[0].equals("grant"));
            case "tick" -> server.tick(Long.parseLong(w[1]));
            case "show" -> show(player(w[1]));
            default -> throw new IllegalArgumentException("unknown action " + w[0]);
        }
    }

    /** The line after its first words, trailing spaces kept (they ask tab completion for the next word). */
    private static String afterWord(String line, int words) {
        return line.stripLeading().split("\\s+", words + 1)[words];
    }

    private HostPlayer player(String name) {
        HostPlayer player = server.players.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static HostPlayer open(HostPlayer player) {
        if (player.view == null) throw new IllegalStateException(player.name + " has no open view");
        return player;
    }

    private static ItemStack takeSlot(HostPlayer player, int slot) {
        ItemStack item = player.inventory.getItem(slot);
        player.inventory.setItem(slot, null);
        return item;
    }

    /** MATERIAL, or MATERIAL:POTION_TYPE for potions and tipped arrows. */
    private static ItemStack item(String spec, int amount) {
        String[] parts = spec.toUpperCase().split(":");
        ItemStack item = new ItemStack(Material.valueOf(parts[0]), amount);
        if (parts.length > 1) {
            PotionMeta meta = (PotionMeta) item.getItemMeta();
            meta.setBasePotionType(PotionType.valueOf(parts[1]));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Places: a main slot number, offhand, armor:N (0 boots to 3 helmet), ender:N, or in:N (inside the container in main slot N). */
    private static void give(HostPlayer player, String place, ItemStack item) {
        String[] p = place.split(":");
        switch (p[0]) {
            case "offhand" -> player.inventory.setItemInOffHand(item);
            case "armor" -> player.inventory.setItem(36 + Integer.parseInt(p[1]), item);
            case "ender" -> player.enderChest.setItem(Integer.parseInt(p[1]), item);
            case "in" -> {
                ItemStack container = player.inventory.getItem(Integer.parseInt(p[1]));
                ItemMeta meta = container.getItemMeta();
                if (meta instanceof BundleMeta bundle) {
                    var items = bundle.getItems();
                    items.add(item);
                    bundle.setItems(items);
                } else {
                    BlockStateMeta state = (BlockStateMeta) meta;
                    ShulkerBox shulker = (ShulkerBox) state.getBlockState();
                    shulker.getInventory().addItem(item);
                    state.setBlockState(shulker);
                }
                container.setItemMeta(meta);
            }
            default -> player.inventory.setItem(Integer.parseInt(p[0]), item);
        }
    }

    private void show(HostPlayer player) {
        server.print(player.name + " holds slot " + player.inventory.heldSlot + ", cursor: " + HostMeta.describe(player.cursor));
        showSlots(player.name + " inventory", player.inventory);
        showSlots(player.name + " ender", player.enderChest);
        for (Entity entity : server.world.getEntities()) server.print("ground: " + HostMeta.describe(((Item) entity).getItemStack()));
        if (player.view == null) {
            server.print(player.name + " has no open view");
        } else {
            server.print("view: " + player.view.getTitle());
            showSlots("view", player.view.top);
        }
    }

    /** One line a filled slot; a run of slots holding the same is one line, as "0-44". */
    private void showSlots(String heading, HostInventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            String item = HostMeta.describe(inventory.getItem(i));
            if (item.equals("-")) continue;
            int last = i;
            while (last + 1 < inventory.getSize() && HostMeta.describe(inventory.getItem(last + 1)).equals(item)) last++;
            server.print(heading + " " + (last > i ? i + "-" + last : i) + ": " + item);
            i = last;
        }
    }
}
