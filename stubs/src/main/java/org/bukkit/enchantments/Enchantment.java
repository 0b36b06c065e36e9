// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.enchantments;

import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The vanilla enchantments by key; there are no others on this server. */
public abstract class Enchantment implements Keyed {
    private static final List<String> VANILLA = List.of("protection", "fire_protection", "feather_falling",
        "blast_protection", "projectile_protection", "respiration", "aqua_affinity", "thorns", "sharpness",
        "smite", "bane_of_arthropods", "knockback", "fire_aspect", "looting", "sweeping_edge", "efficiency",
        "silk_touch", "unbreaking", "fortune", "power", "punch", "flame", "infinity", "luck_of_the_sea",
        "lure", "loyalty", "impaling", "riptide", "channeling", "multishot", "quick_charge", "piercing",
        "mending", "vanishing_curse", "binding_curse", "soul_speed", "swift_sneak", "depth_strider",
        "frost_walker", "density", "breach", "wind_burst");

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) { this.key = key; }

    @Override public NamespacedKey getKey() { return key; }

    /** The stand-in's registry lookup: one instance per key, null for an unknown one. */
    public static Enchantment byKey(NamespacedKey key) {
        // Only the fixed vanilla keys under the minecraft namespace resolve here, unlike Bukkit's
        // registry, which also holds enchantments that data packs add.
        if (key == null || !key.getNamespace().equals("minecraft") || !VANILLA.contains(key.getKey())) return null;
        return INSTANCES.computeIfAbsent(key.getKey(), k -> new Enchantment(key) { });
    }

    private static final java.util.Map<String, Enchantment> INSTANCES = new java.util.concurrent.ConcurrentHashMap<>();

    @Override public String toString() { return key.toString(); }
}
