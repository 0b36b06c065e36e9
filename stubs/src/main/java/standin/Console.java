// The console of the stand-in server (not the real Paper server): starts the server with the plugin jar,
// reads one line a verb from standard input and prints what happened. The verbs are in README.md.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private final StandInServer server;
    private final File jar;
    private final Consumer<String> out;
    private final VaultEconomy vault;
    private JavaPlugin plugin;

    /** A server in that folder, with the plugin from the jar (or the class path when jar is null). */
    public Console(File folder, File jar, boolean withVault, boolean withPlaceholders, Consumer<String> out) throws Exception {
        this.jar = jar;
        this.out = out;
        server = new StandInServer(folder, out);
        Bukkit.setServer(server);
        ClassLoader none = new java.net.URLClassLoader(new java.net.URL[0], null);
        vault = withVault ? (VaultEconomy) server.enable(new VaultEconomy(), "Vault", "1.7-standin", none) : null;
        if (withPlaceholders) server.enable(new PlaceholderPlugin(), "PlaceholderAPI", "2.11-standin", none);
        plugin = server.load(jar);
        server.settle();
    }

    public StandInServer server() { return server; }

    public JavaPlugin plugin() { return plugin; }

    public void stop() { server.shutdown(); }

    public static void main(String[] args) throws Exception {
        File folder = new File("server");
        File jar = null;
        boolean withVault = true;
        boolean withPlaceholders = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--folder" -> folder = new File(args[++i]);
                case "--no-vault" -> withVault = false;
                case "--no-papi" -> withPlaceholders = false;
                default -> jar = new File(args[i]);
            }
        }
        if (jar == null) {
            System.err.println("usage: java -jar standin.jar PLUGIN.jar [--folder DIR] [--no-vault] [--no-papi]");
            System.exit(2);
        }
        Console console = new Console(folder, jar, withVault, withPlaceholders, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) console.run(line);
        console.stop();
        System.exit(0);
    }

    /** Runs one console line, then lets the ticks that are due run. */
    public void run(String line) {
        // Only the start is trimmed: a tab line may end in a space.
        String text = line.stripLeading();
        if (text.isBlank() || text.startsWith("#")) return;
        out.accept("> " + text);
        try {
            verb(text, text.trim().split(" +"));
        } catch (Exception e) {
            out.accept("[console] failed: " + e);
            e.printStackTrace();
        }
        server.settle();
    }

    private void verb(String text, String[] w) throws Exception {
        String rest = w.length > 2 ? text.split(" +", 3)[2] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(w[1]));
            case "perm" -> player(w[1]).granted.put(w[2].toLowerCase(Locale.ROOT), w.length < 4 || !w[3].equals("false"));
            case "money" -> {
                if (vault == null) out.accept("[console] no economy: the server runs without Vault");
                else vault.set(player(w[1]).getUniqueId(), Double.parseDouble(w[2]));
            }
            case "item" -> {
                int amount = w.length > 4 ? Integer.parseInt(w[4]) : 1;
                Material type = Material.matchMaterial(w[3]);
                if (type == null) throw new IllegalArgumentException("unknown material " + w[3]);
                player(w[1]).inventory.setItem(Integer.parseInt(w[2]), amount == 0 ? null : new ItemStack(type, amount));
            }
            case "held" -> player(w[1]).inventory.setHeldItemSlot(Integer.parseInt(w[2]));
            case "console" -> {
                if (!server.execute(server.getConsoleSender(), command(text.substring(7).trim()))) out.accept("[console] Unknown command.");
            }
            case "tab" -> {
                String typed = command(text.split(" ", 3)[2]);
                out.accept("[tab] " + server.complete(w[1].equals("console") ? server.getConsoleSender() : player(w[1]), typed));
            }
            case "click" -> player(w[1]).click(Integer.parseInt(w[2]), switch (w.length > 3 ? w[3] : "left") {
                case "right" -> ClickType.RIGHT;
                case "shift" -> ClickType.SHIFT_LEFT;
                default -> ClickType.LEFT;
            });
            case "close" -> player(w[1]).closeInventory();
            case "chat" -> chat(player(w[1]), rest);
            case "view" -> view(player(w[1]));
            case "inv" -> {
                StandInPlayer player = player(w[1]);
                out.accept("[" + player.getName() + "] inventory:");
                slots(player.inventory);
            }
            case "papi" -> out.accept("[papi] " + PlaceholderAPI.setPlaceholders(player(w[1]), rest).replace('§', '&'));
            case "wait" -> server.waitTicks(Math.round(Double.parseDouble(w[1]) * 20));
            case "restart" -> {
                server.unload(plugin);
                plugin = server.load(jar);
            }
            default -> {
                StandInPlayer player = player(w[0]);
                if (w.length < 2 || !w[1].startsWith("/")) throw new IllegalArgumentException("unknown verb " + w[0]);
                if (!server.execute(player, command(text.split(" +", 2)[1]))) {
                    player.sendMessage("Unknown command. Type \"/help\" for help.");
                }
            }
        }
    }

    private static String command(String typed) { return typed.startsWith("/") ? typed.substring(1) : typed; }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** A chat line is fired off the main thread, as the game does; what no plugin cancels is broadcast. */
    private void chat(StandInPlayer player, String message) throws InterruptedException {
        // The chat event runs on its own thread, as on the server, but this thread is joined, so
        // the console line waits for every handler to finish; the real server does not hold up its
        // main thread for chat.
        Thread chat = new Thread(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
            server.callEvent(event);
            // The broadcast prints the message as typed and ignores any message, format or
            // recipients a handler set on the event, whereas the server sends the event's
            // formatted message to the event's recipients.
            if (!event.isCancelled()) out.accept("<" + player.getName() + "> " + message);
        }, "Async Chat Thread");
        chat.start();
        chat.join();
    }

    private void view(StandInPlayer player) {
        if (!player.hasOpen()) {
            out.accept("[" + player.getName() + "] has no inventory open");
            return;
        }
        out.accept("[" + player.getName() + "] view \"" + player.getOpenInventory().getTitle().replace('§', '&') + "\"");
        slots(player.getOpenInventory().getTopInventory());
        if (player.cursor != null) out.accept("  cursor: " + describe(player.cursor));
    }

    /** The filled slots; a run of equal stacks, such as a filler, on one line. */
    private void slots(Inventory inventory) {
        List<ItemStack> items = Arrays.asList(inventory.getContents());
        for (int slot = 0; slot < items.size(); slot++) {
            int last = slot;
            while (items.get(slot) != null && last + 1 < items.size() && items.get(slot).equals(items.get(last + 1))) last++;
            if (items.get(slot) != null) out.accept("  " + slot + (last > slot ? "-" + last : "") + ": " + describe(items.get(slot)));
            slot = last;
        }
    }

    static String describe(ItemStack stack) { return stack.toString().replace('§', '&'); }
}
