// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.inventory;

public enum ItemFlag {
    /**
     * Only one of Bukkit's item flags.
     */
    HIDE_ATTRIBUTES
}
