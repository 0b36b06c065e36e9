// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Only five of Bukkit's click types.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, DOUBLE_CLICK;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }

    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
