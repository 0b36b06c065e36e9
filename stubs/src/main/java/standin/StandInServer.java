// The stand-in server (not the real Paper server): plugins, players, events, commands, permissions, services
// and the tick scheduler, doing for SKKits what the host does. See README.md.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager, GlobalRegionScheduler {
    private record Listening(Plugin plugin, Object listener, Method method, EventPriority priority,
                             boolean ignoreCancelled) { }

    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final Runnable run;
        final long due;
        final long order;
        final StandInPlayer player;
        final Runnable retired;

        Task(Plugin plugin, Runnable run, long due, StandInPlayer player, Runnable retired) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.order = taskCount++;
            this.player = player;
            this.retired = retired;
        }
    }

    final Consumer<String> out;
    final File folder;
    final World world = new World() {
        // Nothing is spawned here: the drop is only reported, and the returned Item is empty.
        // Bukkit spawns an item entity at the location with a small random offset.
        @Override public Item dropItemNaturally(Location location, ItemStack item) {
            String at = players.values().stream().filter(p -> p.getLocation().getX() == location.getX())
                .map(StandInPlayer::getName).findFirst().orElse("somebody");
            out.accept("[" + at + "] dropped at their feet: " + Console.describe(item));
            return new Item() { };
        }
    };
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { out.accept("[console] " + message.replace('§', '&')); }

        @Override public boolean hasPermission(String name) { return true; }

        @Override public String getName() { return "CONSOLE"; }
    };
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /** What players who left carried, for when they come back. */
    private final Map<String, ItemStack[]> carried = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<Object, Plugin> serviceOwners = new HashMap<>();
    private final List<Listening> listeners = new CopyOnWriteArrayList<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
        Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order));
    private long taskCount;
    private long tick;
    private int joined;

    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        folder.mkdirs();
    }

    // ---------- plugins ----------

    public List<Plugin> plugins() { return plugins; }

    /** Loads a plugin from its jar as Paper does, or from the class path when jar is null, and enables it. */
    public JavaPlugin load(File jar) throws Exception {
        ClassLoader loader = jar == null ? getClass().getClassLoader()
            : new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader instanceof URLClassLoader own ? own.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + (jar == null ? "the class path" : jar));
        Map<String, Object> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        Map<?, ?> declared = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, settings) -> {
            PluginCommand made = new PluginCommand(String.valueOf(command), plugin);
            commands.put(made.getName().toLowerCase(Locale.ROOT), made);
            Object aliases = settings instanceof Map<?, ?> map ? map.get("aliases") : null;
            if (aliases instanceof List<?> list) list.forEach(a -> commands.putIfAbsent(String.valueOf(a).toLowerCase(Locale.ROOT), made));
        });
        Map<?, ?> permissions = (Map<?, ?>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, settings) -> {
            Object value = settings instanceof Map<?, ?> map ? map.get("default") : null;
            if (value != null) permissionDefaults.put(String.valueOf(node).toLowerCase(Locale.ROOT), String.valueOf(value));
        });
        return enable(plugin, name, String.valueOf(description.get("version")), loader);
    }

    /** Starts a plugin: its data folder is plugins/NAME under the server folder. */
    public JavaPlugin enable(JavaPlugin plugin, String name, String version, ClassLoader loader) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                out.accept("[" + name + "] " + record.getLevel() + " " + record.getMessage()
                    + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override public void flush() { }

            @Override public void close() { }
        });
        plugin.init(this, new PluginDescriptionFile(name, version, plugin.getClass().getName()),
            new File(folder, "plugins/" + name), loader, logger);
        plugins.add(plugin);
        out.accept("[server] Enabling " + name + " v" + version);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            out.accept("[server] SEVERE Error enabling " + name + ": " + e);
            e.printStackTrace();
            disablePlugin(plugin);
        }
        return plugin;
    }

    /** Disables the plugin and forgets it with its commands, as a restart does. */
    public void unload(Plugin plugin) {
        disablePlugin(plugin);
        plugins.remove(plugin);
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }

    @Override public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        out.accept("[server] Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            out.accept("[server] SEVERE Error disabling " + plugin.getName() + ": " + e);
            e.printStackTrace();
        }
        listeners.removeIf(l -> l.plugin() == plugin);
        synchronized (tasks) {
            tasks.removeIf(t -> t.plugin == plugin);
        }
        serviceOwners.entrySet().removeIf(e -> e.getValue() == plugin && services.values().remove(e.getKey()));
    }

    /** Disables every plugin, the last loaded first. */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
        out.accept("[server] Stopped");
    }

    // ---------- events ----------

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        List<Listening> added = new ArrayList<>(listeners);
        // Only public methods, inherited ones included, are scanned here, so a private or
        // package-private @EventHandler is never registered. Bukkit also scans the class's
        // declared methods and registers those too.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            added.add(new Listening(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
        }
        added.sort(Comparator.comparing(Listening::priority));
        listeners.clear();
        listeners.addAll(added);
    }

    /** Hands the event to every listener of its type, by priority. */
    public void callEvent(Event event) {
        for (Listening l : listeners) {
            if (!l.method().getParameterTypes()[0].isInstance(event)) continue;
            if (l.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                l.method().invoke(l.listener(), event);
            } catch (InvocationTargetException e) {
                out.accept("[server] SEVERE Could not pass " + event.getClass().getSimpleName() + " to "
                    + l.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------- services ----------

    public <T> void register(Class<T> service, T provider, Plugin owner) {
        services.put(service, provider);
        serviceOwners.put(provider, owner);
    }

    @Override public <T> T load(Class<T> service) { return service.cast(services.get(service)); }

    // ---------- the tick scheduler (the main thread) ----------

    ScheduledTask schedule(Plugin plugin, Runnable run, long delay, StandInPlayer player, Runnable retired) {
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        synchronized (tasks) {
            Task task = new Task(plugin, run, tick + delay, player, retired);
            tasks.add(task);
            return task;
        }
    }

    @Override public void execute(Plugin plugin, Runnable run) { schedule(plugin, run, 1, null, null); }

    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        ScheduledTask[] self = new ScheduledTask[1];
        self[0] = schedule(plugin, () -> task.accept(self[0]), delayTicks, null, null);
        return self[0];
    }

    /** Runs the tasks that are due now, in order. */
    void runDue() {
        while (true) {
            Task task;
            synchronized (tasks) {
                task = tasks.peek();
                if (task == null || task.due > tick) return;
                tasks.poll();
            }
            try {
                if (task.player != null && !task.player.isOnline()) {
                    if (task.retired != null) task.retired.run();
                } else {
                    task.run.run();
                }
            } catch (Throwable e) {
                out.accept("[server] WARNING Task of " + task.plugin.getName() + " threw " + e);
                e.printStackTrace();
            }
        }
    }

    /** After a console line: the ticks that have work due next run at once (a few at most). */
    void settle() {
        runDue();
        for (int i = 0; i < 20; i++) {
            synchronized (tasks) {
                if (tasks.isEmpty() || tasks.peek().due > tick + 1) return;
            }
            tick++;
            runDue();
        }
    }

    /** Lets that many ticks pass at the game's pace, 20 a second. */
    void waitTicks(long ticks) throws InterruptedException {
        for (long i = 0; i < ticks; i++) {
            tick++;
            runDue();
            Thread.sleep(50);
        }
    }

    // ---------- players, commands, permissions ----------

    public StandInPlayer join(String name, boolean op) throws IOException {
        File seen = new File(folder, "players.txt");
        List<String> known = seen.isFile() ? Files.readAllLines(seen.toPath()) : List.of();
        boolean before = known.contains(name);
        if (!before) {
            Files.writeString(seen.toPath(), name + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, op, before, new Location(world, ++joined, 64, 0));
        players.put(name.toLowerCase(Locale.ROOT), player);
        ItemStack[] items = carried.getOrDefault(name.toLowerCase(Locale.ROOT), new ItemStack[0]);
        for (int slot = 0; slot < items.length; slot++) player.inventory.setItem(slot, items[slot]);
        out.accept("[server] " + name + " joined" + (before ? "" : " for the first time") + (op ? " (op)" : ""));
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        carried.put(player.getName().toLowerCase(Locale.ROOT), player.inventory.getContents());
        out.accept("[server] " + player.getName() + " left");
    }

    public StandInPlayer player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    boolean permits(StandInPlayer player, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean granted = player.granted.get(key);
        if (granted != null) return granted;
        String fallback = permissionDefaults.get(key);
        if (fallback == null) return player.op;
        // Only true, op, notop and !op are understood here, and children of a granted node are not
        // followed. Bukkit also takes aliases such as isop, operator and admin, and passes a
        // granted permission on to its children.
        return switch (fallback.toLowerCase(Locale.ROOT).replace(" ", "")) {
            case "true" -> true;
            case "op" -> player.op;
            case "notop", "!op" -> !player.op;
            default -> false;
        };
    }

    public PluginCommand getPluginCommand(String name) {
        String label = name.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        // Any prefix before the colon is accepted here, whatever it says. Bukkit's command map
        // knows a prefixed label only under the owning plugin's lower-case name.
        if (command == null && label.contains(":")) command = commands.get(label.substring(label.indexOf(':') + 1));
        return command;
    }

    /** Runs a command line as typed (without the slash); false when no command has that name. */
    boolean execute(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) return false;
        // The command's permission from plugin.yml is never read or tested here. Bukkit refuses a
        // sender who lacks it before the executor runs.
        if (!command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage("Cannot execute command '" + parts[0] + "' in plugin "
                + command.getPlugin().getName() + " - plugin is disabled.");
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // When the executor returns false, the fixed line /NAME is sent. Bukkit sends the
        // command's usage message from plugin.yml, with <command> replaced by the typed label, and
        // falls back to /NAME only when no usage is declared.
        if (!command.getExecutor().onCommand(sender, command, parts[0], args)) sender.sendMessage("/" + command.getName());
        return true;
    }

    /** The tab completions for a partly typed line (without the slash). */
    List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        // Without a tab completer, or when it returns null, nothing is offered here. Bukkit then
        // asks the executor if it is also a TabCompleter, and failing that offers the names of
        // online players matching the last word.
        if (command == null || command.getTabCompleter() == null || parts.length < 2) return List.of();
        List<String> found = command.getTabCompleter().onTabComplete(sender, command, parts[0],
            Arrays.copyOfRange(parts, 1, parts.length));
        return found == null ? List.of() : found;
    }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        boolean known = getPluginCommand(commandLine.trim().split(" +")[0]) != null;
        out.accept("[server] " + sender.getName() + " dispatched /" + commandLine + (known ? "" : " - unknown command"));
        return known && execute(sender, commandLine);
    }

    // ---------- Server ----------

    @Override public String getName() { return "StandIn"; }

    @Override public String getVersion() { return "1.21.4-standin (MC: 1.21.4)"; }

    @Override public PluginManager getPluginManager() { return this; }

    @Override public ServicesManager getServicesManager() { return this; }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override public Player getPlayerExact(String name) { return player(name); }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is taken here. Bukkit rejects a chest size that is not a multiple of 9 between
        // 9 and 54 with an IllegalArgumentException.
        return new StandInInventory(owner, size, title);
    }
}
