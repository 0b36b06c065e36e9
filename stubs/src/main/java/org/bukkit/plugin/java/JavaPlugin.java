// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private StandInServer server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private boolean enabled;

    /** Called by the stand-in server's loader before onEnable, as Paper's plugin class loader does. */
    public final void init(StandInServer server, PluginDescriptionFile description, File dataFolder,
                           ClassLoader loader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
    }

    @Override public final String getName() { return description.getName(); }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final Server getServer() { return server; }

    @Override public final Logger getLogger() { return logger; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final boolean isEnabled() { return enabled; }

    /** Used by the stand-in server; Paper has this too. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public void onEnable() { }

    @Override public void onDisable() { }

    /** The command of this name from plugin.yml, if it is this plugin's. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public final InputStream getResource(String filename) {
        try {
            URL url = loader instanceof java.net.URLClassLoader own ? own.findResource(filename) : loader.getResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override public void saveResource(String resourcePath, boolean replace) {
        // Unlike Bukkit, a null or empty path is not rejected first, and backslashes are not
        // turned into slashes.
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because it already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** The plugin whose class loader loaded the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        for (Plugin plugin : ((StandInServer) Bukkit.getServer()).plugins()) {
            if (plugin instanceof JavaPlugin java && java.loader == clazz.getClassLoader()) return java;
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plugin");
    }
}
