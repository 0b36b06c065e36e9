// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    /** A file packed with the plugin, or null. */
    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
