// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.inventory.meta;

public interface FireworkMeta extends ItemMeta {
    int getPower();

    void setPower(int power);
}
