// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
