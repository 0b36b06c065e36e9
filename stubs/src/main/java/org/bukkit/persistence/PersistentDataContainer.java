// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    boolean has(NamespacedKey key);
}
