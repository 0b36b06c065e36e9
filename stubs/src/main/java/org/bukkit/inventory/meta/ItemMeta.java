// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    void addItemFlags(ItemFlag... flags);

    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
