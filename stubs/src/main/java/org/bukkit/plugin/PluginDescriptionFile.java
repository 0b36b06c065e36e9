// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    /**
     * mainClass is dropped here, unlike Bukkit, which keeps it for getMain.
     */
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }
}
