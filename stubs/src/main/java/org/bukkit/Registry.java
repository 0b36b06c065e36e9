// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = Enchantment::byKey;

    T get(NamespacedKey key);
}
