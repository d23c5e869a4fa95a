// Part of the Bukkit stand-in (stubs/): the server. Online players, one world, the event bus, the scheduler on
// ticks that the host advances, and the plug-in's commands. Everything it prints goes to one stream.
package host;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class HostServer implements Server, PluginManager, BukkitScheduler {
    final HostWorld world = new HostWorld();
    final Map<String, HostPlayer> players = new LinkedHashMap<>();
    final Map<String, PluginCommand> commands = new HashMap<>();
    /** plugin.yml's permissions: name to its default (true, false, op, not op). */
    final Map<String, String> permissionDefaults = new HashMap<>();
    final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("[console] " + message); }

        @Override
        public boolean hasPermission(String name) { return true; }
    };
    private final PrintStream out;
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private int nextTaskId = 1;
    private long currentTick;

    HostServer(PrintStream out) {
        this.out = out;
    }

    /** Prints a line with the colour codes taken out. */
    void print(String line) { out.println(line.replaceAll("§.", "")); }

    boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    // ── Server ────────────────────────────────────────────────────────────────

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public List<World> getWorlds() { return List.of(world); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new HostInventory(size, title); }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    /** Runs "/label args" as the sender, as typed in chat or the console. */
    void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command: /" + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    void quit(HostPlayer player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.name);
    }

    // ── Events ────────────────────────────────────────────────────────────────

    private record Handler(Listener listener, Method method, EventPriority priority) {}

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, annotation.priority()));
        }
    }

    public void unregisterAll(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    /**
     * Hands an event to its handlers by priority, in registration order within one. The handlers are taken
     * before the first runs, so one registered or unregistered meanwhile does not change who gets this event.
     */
    void callEvent(Event event) {
        // Handlers marked ignoreCancelled still get cancelled events here, unlike Bukkit, which
        // skips them.
        List<Handler> matching = handlers.stream()
                .filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .toList();
        for (Handler handler : matching) {
            try {
                // A handler that throws stops the remaining handlers and the error reaches the
                // caller, unlike Bukkit, which logs it and goes on to the next handler.
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ── Scheduler ─────────────────────────────────────────────────────────────

    private final class Task implements BukkitTask {
        final int id = nextTaskId++;
        final Runnable runnable;
        final long period;
        long nextTick;

        Task(Runnable runnable, long delay, long period) {
            this.runnable = runnable;
            this.nextTick = currentTick + Math.max(1, delay);
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public void cancel() { cancelTask(id); }
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 1, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, period); }

    @Override
    public void cancelTask(int taskId) { tasks.remove(taskId); }

    /** Advances the clock tick by tick, running each task that is due, oldest first. */
    void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks.values())) {
                if (!tasks.containsKey(task.id) || task.nextTick > currentTick) continue;
                if (task.period > 0) task.nextTick += task.period;
                else tasks.remove(task.id);
                task.runnable.run();
            }
        }
    }
}
