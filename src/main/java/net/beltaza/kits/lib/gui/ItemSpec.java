package net.beltaza.kits.lib.gui;

import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.kits.lib.item.Items;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/** A configured button or icon; every build is a fresh stack with the placeholders filled in. */
public final class ItemSpec {

    private final ConfigurationSection section;
    private final Logger logger;

    private ItemSpec(ConfigurationSection section, Logger logger) {
        this.section = section;
        this.logger = logger;
    }

    /** Null, with a warning, when the section describes no item. */
    public static ItemSpec from(ConfigurationSection section, String key, Logger logger) {
        if (Items.read(section, logger, Map.of()) == null) {
            logger.warning("The item '" + key + "' is not shown.");
            return null;
        }
        return new ItemSpec(section, logger);
    }

    public ItemStack build() {
        return build(Map.of());
    }

    public ItemStack build(Map<String, String> values) {
        return Items.read(section, logger, values);
    }
}
