package net.beltaza.kits.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

public final class StorageFactory {

    private StorageFactory() {}

    /**
     * The storage the settings' storage section asks for (null: the default).
     * type yaml, the only one, keeps one file per namespace in data/.
     */
    public static Storage baue(Plugin plugin, ConfigurationSection settings) {
        String type = settings == null ? "yaml" : settings.getString("type", "yaml");
        if (!type.equalsIgnoreCase("yaml")) {
            throw new IllegalArgumentException("storage type '" + type + "' is not known - use yaml");
        }
        return new YamlStorage(new File(plugin.getDataFolder(), "data"), plugin.getLogger());
    }
}
