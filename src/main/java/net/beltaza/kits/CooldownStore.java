package net.beltaza.kits;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.beltaza.kits.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The cooldown accounting.
 *
 * Every claim starts a timestamp that is kept in two places: in memory - so a
 * cooldown check never touches the disk - and in the storage, so a restart does
 * not throw it away. Saving runs on one worker thread, never in the server
 * tick.
 */
final class CooldownStore {

    /**
     * Storage namespace for the cooldown rows: one row per player UUID, one field per kit id,
     * valued with the end time in epoch milliseconds as text.
     */
    private static final String NS = "kit-cooldowns";

    /** The old cooldown file; it is taken over once and kept. */
    private static final String ALTE_DATEI = "data/cooldowns.yml";

    private final Plugin plugin;
    private final Storage storage;
    /**
     * Player to kit id to the epoch millisecond at which the cooldown ends. load() lower-cases the
     * kit ids it reads; start() stores kitId exactly as passed in.
     */
    private final Map<UUID, Map<String, Long>> until = new ConcurrentHashMap<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "SKKits-Save"));

    CooldownStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    void load() {
        // Cleared first, so a reload drops players that are no longer in the storage.
        until.clear();
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException ignore) {
                continue;
            }
            Map<String, Long> map = new ConcurrentHashMap<>();
            for (Map.Entry<String, String> kit : entry.getValue().entrySet()) {
                try {
                    map.put(kit.getKey().toLowerCase(Locale.ROOT), Long.parseLong(kit.getValue()));
                } catch (NumberFormatException ignore) {
                    // a broken value - the cooldown is void
                }
            }
            // A player with no parsable value gets no map, so everClaimed stays false for all of
            // his kits.
            if (!map.isEmpty()) {
                until.put(uuid, map);
            }
        }
        uebernehmeAlteDatei();
    }

    /**
     * Takes the cooldowns that are still running over from data/cooldowns.yml
     * into the storage. The file is then kept as .uebernommen and not read
     * again.
     */
    private void uebernehmeAlteDatei() {
        File datei = new File(plugin.getDataFolder(), ALTE_DATEI);
        File kopie = new File(plugin.getDataFolder(), ALTE_DATEI + ".uebernommen");
        if (!datei.isFile()) {
            return;
        }
        // Taking the file over a second time is refused while the renamed copy exists.
        if (kopie.exists()) {
            plugin.getLogger().warning(ALTE_DATEI + " is still there next to "
                    + kopie.getName() + " - it was taken over before and is NOT read again."
                    + " Delete one of the two.");
            return;
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(datei);
        long jetzt = System.currentTimeMillis();
        int uebernommen = 0;
        for (String kit : yml.getKeys(false)) {
            ConfigurationSection section = yml.getConfigurationSection(kit);
            if (section == null) {
                continue;
            }
            for (String spieler : section.getKeys(false)) {
                long bis = section.getLong(spieler);
                // Expired entries are not carried over, so after the take-over everClaimed is
                // false for them.
                if (bis <= jetzt) {
                    continue; // already expired - not worth remembering
                }
                try {
                    UUID uuid = UUID.fromString(spieler);
                    until.computeIfAbsent(uuid, x -> new ConcurrentHashMap<>())
                            .put(kit.toLowerCase(Locale.ROOT), bis);
                    uebernommen++;
                } catch (IllegalArgumentException ignore) {
                    // not a UUID - not our entry
                }
            }
        }
        // The rename comes before the saves are queued. If it fails, the next start reads the file
        // again and puts the same end times in once more.
        if (!datei.renameTo(kopie)) {
            plugin.getLogger().warning("Could not rename " + ALTE_DATEI
                    + " - it will be read again on the next start.");
        }
        // Queues a save for every player in memory, not only those taken from the file, so every
        // row is rewritten.
        for (UUID uuid : until.keySet()) {
            persist(uuid);
        }
        plugin.getLogger().info("Took over " + uebernommen + " kit cooldown(s) from "
                + ALTE_DATEI + "; the old file is kept as " + kopie.getName() + ".");
    }

    /** Seconds until the kit can be claimed again; 0 = it can. */
    long remaining(String kitId, UUID uuid) {
        Map<String, Long> map = until.get(uuid);
        Long bis = map == null ? null : map.get(kitId);
        if (bis == null) {
            return 0;
        }
        long left = bis - System.currentTimeMillis();
        // Rounds up: 1500 ms left gives 2 and 1 ms gives 1, so a running cooldown never shows 0.
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    /** Whether the kit was claimed before at all - even if it has run out since. */
    boolean everClaimed(String kitId, UUID uuid) {
        Map<String, Long> map = until.get(uuid);
        // An expired entry counts here only until the next restart, because persist leaves expired
        // values out of the storage.
        return map != null && map.containsKey(kitId);
    }

    /** The claim has just been made: start the timer, write it down. */
    void start(String kitId, UUID uuid, long cooldownSeconds) {
        until.computeIfAbsent(uuid, x -> new ConcurrentHashMap<>())
                .put(kitId, System.currentTimeMillis() + cooldownSeconds * 1000);
        persist(uuid);
    }

    private void persist(UUID uuid) {
        Map<String, Long> live = until.get(uuid);
        if (live == null) {
            return;
        }
        // Already expired ones are left out; with no valid one the whole row
        // is deleted.
        long now = System.currentTimeMillis();
        // Built on the calling thread, so the worker writes a fixed copy and never reads the live
        // map.
        Map<String, String> snapshot = new HashMap<>();
        for (Map.Entry<String, Long> e : live.entrySet()) {
            if (e.getValue() > now) {
                snapshot.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        // One worker thread runs the jobs in the order they are queued, so the last snapshot of a
        // player is the one that stays.
        writer.execute(() -> {
            try {
                if (snapshot.isEmpty()) {
                    storage.delete(NS, uuid.toString());
                } else {
                    storage.write(NS, uuid.toString(), snapshot);
                }
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not save the kit cooldowns of " + uuid
                        + ": " + e.getMessage());
            }
        });
    }

    Storage storage() {
        return storage;
    }

    /** Hands a job to the save worker, queued behind the pending saves. */
    void enqueue(Runnable job) {
        writer.execute(job);
    }

    void shutdown() {
        writer.shutdown();
        try {
            // Waits at most five seconds for queued saves, then closes the storage anyway.
            writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
        storage.close();
    }
}
