package net.beltaza.kits;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.kits.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * The answer arrives exactly once, as the player's next chat message, then the
 * question is forgotten, regardless of what the message said. A question
 * expires after the timeout; an answer in time is cancelled and never reaches
 * the chat.
 */
final class KitPrompt implements Listener {

    private record Pending(Consumer<String> handler, long expiresAt) { }

    /**
     * Compared after trimming and lower-casing, so " Cancel" aborts too.
     */
    private static final Set<String> CANCEL = Set.of("cancel", "abbrechen", "stop");

    private final Plugin plugin;
    private final Map<UUID, Pending> waiting = new ConcurrentHashMap<>();
    private long timeoutMillis = 60_000L;

    KitPrompt(Plugin plugin) {
        this.plugin = plugin;
    }

    void timeoutSeconds(int seconds) {
        // At least 5 seconds, e.g. 2 -> 5000 ms.
        this.timeoutMillis = Math.max(5, seconds) * 1_000L;
    }

    /** {@code handler.accept(null)} means "abort", nothing was entered. */
    void ask(Player player, Consumer<String> handler) {
        // A new question replaces a pending one; the old handler is never called.
        waiting.put(player.getUniqueId(),
                new Pending(handler, System.currentTimeMillis() + timeoutMillis));
    }

    /**
     * LOWEST runs before other listeners. A message that is already cancelled does not use up the
     * question.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        // Removed before the expiry check, so even an expired question is used only once.
        Pending pending = waiting.remove(player);
        if (pending == null) {
            return;
        }
        if (System.currentTimeMillis() > pending.expiresAt()) {
            // Expired: the question is dropped, the message goes to chat as usual.
            return;
        }
        event.setCancelled(true);
        String text = event.getMessage().trim();
        boolean aborted = CANCEL.contains(text.toLowerCase(Locale.ROOT));
        // Chat runs asynchronously, the handler runs on the player's thread.
        try {
            Scheduler.atEntity(plugin, event.getPlayer(),
                    () -> pending.handler().accept(aborted ? null : text));
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Kit editor answer dropped: " + e);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A player who quits loses the question; the handler is never called.
        waiting.remove(event.getPlayer().getUniqueId());
    }
}
