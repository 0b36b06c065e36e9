/*
 * Keeps, per player UUID, which kits were bought with their purchase time, plus a per-kit layout
 * of item key to slot. The data is held in memory and in the CooldownStore's storage under two
 * namespaces. load replaces both in-memory maps from storage. The mutators change memory first and
 * then queue a rewrite of that player's whole row through schreibe, where an empty row deletes it.
 * The static helpers encode and decode the layout text stored per kit, while placement and fits
 * turn a kit's items plus a layout into concrete target slots for the layout menu.
 */
package net.beltaza.kits;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Two datasets per player: WHICH kits were bought (kit-purchases) and WHERE
 * their items lie (kit-layouts).
 *
 * The layout storage maps per kit:  item-key -> slot.
 */
final class KitPlayerData {

    /**
     * Storage namespaces; each row is keyed by the player's UUID string and holds one cell per kit
     * id.
     */
    private static final String NS_LAYOUTS = "kit-layouts";
    private static final String NS_PURCHASES = "kit-purchases";

    /** "Anywhere", whatever fits is taken then. */
    static final int ANYWHERE = -1;

    private final KitsPlugin plugin;
    private final CooldownStore store;

    /**
     * Player -> kit id -> layout, with ConcurrentHashMap at the outer two levels.
     */
    private final Map<UUID, Map<String, Map<String, Integer>>> layouts = new ConcurrentHashMap<>();
    /** kit id -> instant of purchase in millis. */
    private final Map<UUID, Map<String, Long>> purchases = new ConcurrentHashMap<>();

    KitPlayerData(KitsPlugin plugin, CooldownStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Reads all layouts and purchases from storage. Rows with an unreadable
     * player id are skipped and counted.
     */
    void load() {
        // Clearing first makes load a full replacement, so entries no longer in storage are
        // forgotten too.
        layouts.clear();
        purchases.clear();

        // One counter covers both namespaces and is reported once at the end.
        int broken = 0;
        for (Map.Entry<String, Map<String, String>> row
                : store.storage().readAll(NS_LAYOUTS).entrySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException e) {
                broken++;
                continue;
            }
            Map<String, Map<String, Integer>> perPlayer = new ConcurrentHashMap<>();
            for (Map.Entry<String, String> cell : row.getValue().entrySet()) {
                Map<String, Integer> layout = decode(cell.getValue());
                if (!layout.isEmpty()) {
                    // Kit ids are lowercased with Locale.ROOT. A cell whose layout decodes to
                    // nothing is dropped, and a player left with no layouts is not stored.
                    perPlayer.put(cell.getKey().toLowerCase(Locale.ROOT), layout);
                }
            }
            if (!perPlayer.isEmpty()) {
                layouts.put(uuid, perPlayer);
            }
        }

        for (Map.Entry<String, Map<String, String>> row
                : store.storage().readAll(NS_PURCHASES).entrySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException e) {
                broken++;
                continue;
            }
            Map<String, Long> kits = new ConcurrentHashMap<>();
            for (Map.Entry<String, String> cell : row.getValue().entrySet()) {
                long at;
                try {
                    at = Long.parseLong(cell.getValue().trim());
                } catch (NumberFormatException e) {
                    // An unreadable timestamp still counts as owned, with time 0.
                    at = 0L;
                }
                kits.put(cell.getKey().toLowerCase(Locale.ROOT), at);
            }
            if (!kits.isEmpty()) {
                purchases.put(uuid, kits);
            }
        }
        if (broken > 0) {
            plugin.getLogger().warning(broken + " unreadable player row(s) in the kit layouts/purchases were skipped.");
        }
    }

    boolean owns(UUID player, String kitId) {
        Map<String, Long> kits = purchases.get(player);
        // The kit id is matched exactly as given, while keys read by load are lowercase.
        return kits != null && kits.containsKey(kitId);
    }

    /**
     * Atomically marks a kit as bought. Returns whether this was the caller
     * who established the ownership.
     */
    boolean reserve(UUID player, String kitId) {
        // computeIfAbsent and putIfAbsent on ConcurrentHashMap are atomic. Of two concurrent calls
        // for the same player and kit, only one sees null and returns true, and the first
        // timestamp is kept.
        return purchases.computeIfAbsent(player, key -> new ConcurrentHashMap<>())
                .putIfAbsent(kitId, System.currentTimeMillis()) == null;
    }

    void release(UUID player, String kitId) {
        // Changes memory only; savePurchases writes the result.
        Map<String, Long> kits = purchases.get(player);
        if (kits != null) {
            kits.remove(kitId);
        }
    }

    void savePurchases(UUID player) {
        // Snapshot of the player's purchases as text. With none left the row is empty and schreibe
        // deletes it.
        Map<String, String> row = new HashMap<>();
        Map<String, Long> kits = purchases.get(player);
        if (kits != null) {
            kits.forEach((kit, at) -> row.put(kit, String.valueOf(at)));
        }
        schreibe(NS_PURCHASES, player, row);
    }

    Set<String> purchased(UUID player) {
        Map<String, Long> kits = purchases.get(player);
        // A copy, so the caller neither sees later purchases or releases nor can change the stored
        // set.
        return kits == null ? Set.of() : Collections.unmodifiableSet(new HashSet<>(kits.keySet()));
    }

    /** key -> kit slot, ANYWHERE for "anywhere". */
    Map<String, Integer> layout(UUID player, String kitId) {
        Map<String, Map<String, Integer>> perPlayer = layouts.get(player);
        Map<String, Integer> layout = perPlayer == null ? null : perPlayer.get(kitId);
        // No stored layout yields an empty map, which placement treats as no preference.
        return layout == null ? Map.of() : layout;
    }

    void setLayout(UUID player, String kitId, Map<String, Integer> layout) {
        Map<String, Map<String, Integer>> perPlayer =
                layouts.computeIfAbsent(player, key -> new ConcurrentHashMap<>());
        // "Back to the default" arrives as an empty layout and drops the
        // entry, so a changed default is affecting this player as well.
        if (layout == null || layout.isEmpty()) {
            perPlayer.remove(kitId);
        } else {
            perPlayer.put(kitId, Map.copyOf(layout));
        }
        Map<String, String> row = new HashMap<>();
        // The whole row is rebuilt from every kit layout of this player, not only the changed one.
        perPlayer.forEach((kit, data) -> row.put(kit, encode(data)));
        schreibe(NS_LAYOUTS, player, row);
    }

    private void schreibe(String namespace, UUID player, Map<String, String> row) {
        // The queued task gets a fixed copy, so later changes to row do not reach it.
        Map<String, String> copy = Map.copyOf(row);
        store.enqueue(() -> {
            try {
                // An empty row deletes the player's record instead of writing an empty one.
                if (copy.isEmpty()) {
                    store.storage().delete(namespace, player.toString());
                } else {
                    store.storage().write(namespace, player.toString(), copy);
                }
                store.storage().flush();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not save " + namespace
                        + " of " + player + ": " + e.getMessage());
            }
        });
    }

    /**
     * "sword=-1;custom%3Abow=4". URL-encoded, so that ';' and '=' never
     * appear as raw characters in the item keys.
     */
    static String encode(Map<String, Integer> layout) {
        StringBuilder text = new StringBuilder();
        // TreeMap orders the keys, so equal layouts give equal text. Example: sword=-1 and bow=4
        // encode as bow=4;sword=-1.
        for (Map.Entry<String, Integer> entry : new TreeMap<>(layout).entrySet()) {
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(entry.getValue());
        }
        return text.toString();
    }

    static Map<String, Integer> decode(String text) {
        Map<String, Integer> layout = new LinkedHashMap<>();
        if (text == null || text.isBlank()) {
            return layout;
        }
        for (String part : text.split(";")) {
            // The last '=' splits key and slot; a part without '=' or with an empty key is
            // skipped.
            int equals = part.lastIndexOf('=');
            if (equals <= 0) {
                continue;
            }
            // IllegalArgumentException covers both a non-numeric slot and a malformed percent
            // escape in the key.
            try {
                int slot = Integer.parseInt(part.substring(equals + 1).trim());
                // Only ANYWHERE or a real inventory slot (0..40) is accepted.
                if (slot < ANYWHERE || slot > 40) {
                    continue;
                }
                layout.put(URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8), slot);
            } catch (IllegalArgumentException ignored) {
                // Unreadable entry, skipped.
            }
        }
        return layout;
    }

    /**
     * Resolves the target slot of every item: the layout's slot if it fits
     * and is still free, otherwise the item's own slot if that is free,
     * otherwise {@link #ANYWHERE}. A layout entry of ANYWHERE is kept as is.
     */
    static int[] placement(List<Kit.KitItem> items, Map<String, Integer> layout) {
        int[] target = new int[items.size()];
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            Kit.KitItem item = items.get(i);
            Integer wanted = layout.get(item.key());
            // Integer.MIN_VALUE marks an item as undecided until the second pass.
            target[i] = Integer.MIN_VALUE;
            if (wanted == null) {
                continue;
            }
            if (wanted == ANYWHERE) {
                target[i] = ANYWHERE;
            } else if (fits(item.stack(), wanted) && used.add(wanted)) {
                target[i] = wanted;
            }
        }
        // Second pass: undecided items take their own slot if still free, else ANYWHERE. Example:
        // A (own slot 0) and B (own slot 1) with layout B=0. B gets 0 in the first pass, A finds 0
        // used and becomes ANYWHERE, giving [-1, 0].
        for (int i = 0; i < items.size(); i++) {
            if (target[i] == Integer.MIN_VALUE) {
                int slot = items.get(i).slot();
                target[i] = slot >= 0 && used.add(slot) ? slot : ANYWHERE;
            }
        }
        return target;
    }

    /** An armor slot only takes the matching piece, everything else only the grid. */
    static boolean fits(ItemStack stack, int slot) {
        // Slots 36..39 take only the piece whose equipment slot matches: 36 feet, 37 legs, 38
        // chest, 39 head. A null stack fits none of them.
        if (slot >= 36 && slot <= 39) {
            if (stack == null) {
                return false;
            }
            EquipmentSlot equipment = stack.getType().getEquipmentSlot();
            return switch (slot) {
                case 36 -> equipment == EquipmentSlot.FEET;
                case 37 -> equipment == EquipmentSlot.LEGS;
                case 38 -> equipment == EquipmentSlot.CHEST;
                case 39 -> equipment == EquipmentSlot.HEAD;
                default -> false;
            };
        }
        // Any other slot in 0..40 accepts any stack, even null, and every slot outside that range
        // is rejected.
        return slot >= 0 && slot <= 40;
    }
}
