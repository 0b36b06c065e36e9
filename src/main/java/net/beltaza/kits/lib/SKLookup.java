package net.beltaza.kits.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Other plugins, looked up by name.
 *
 * A plugin that is not installed is {@code null} instead of a hard dependency.
 */
public final class SKLookup {

    private SKLookup() {}

    /** The plugin if the server runs it, null if not */
    public static Plugin find(String name) {

        // This only looks the plugin up by name; it does not check that the plugin is enabled.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
