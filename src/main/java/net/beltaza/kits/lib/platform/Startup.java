package net.beltaza.kits.lib.platform;

import org.bukkit.plugin.Plugin;

public final class Startup {

    private Startup() {}

    /** The startup line: name, version and server. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled on "
            + plugin.getServer().getName() + " " + plugin.getServer().getVersion()
            + (Scheduler.folia() ? " (Folia)." : "."));
    }
}
