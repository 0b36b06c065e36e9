package net.beltaza.kits.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class for the plugins of this family, with the helpers they share.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disable this plugin through the server's plugin manager. */
    protected final void disableSelf() {

        getServer().getPluginManager().disablePlugin(this);
    }

    /** Is this command registered by this very plugin? */
    protected final boolean owns(PluginCommand command) {

        // A null command, meaning one not registered at all, gives false. A command with the same
        // name from another plugin also gives false.
        return command != null && equals(command.getPlugin());
    }
}
