// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);
}
