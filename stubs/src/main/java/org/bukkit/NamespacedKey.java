// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Paper's constructor rejects characters outside its allowed sets with
        // IllegalArgumentException; this one lowercases any text and accepts it.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "namespace:key", or a bare key in the minecraft namespace; null when it is not a key. */
    public static NamespacedKey fromString(String text) {
        String[] parts = text.split(":", -1);
        if (text.isEmpty()) throw new IllegalArgumentException("Input string must not be empty");
        if (parts.length > 2 || text.isBlank()) return null;
        return parts.length == 2 ? new NamespacedKey(parts[0], parts[1]) : minecraft(parts[0]);
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey other && other.namespace.equals(namespace) && other.key.equals(key);
    }

    @Override public int hashCode() { return toString().hashCode(); }

    @Override public String toString() { return namespace + ":" + key; }
}
