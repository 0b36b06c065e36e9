package net.beltaza.kits.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Paper and Folia both have the entity and the global region scheduler, so
 * these run through them on every server.
 */
public final class Scheduler {

    private static final boolean FOLIA = klasseDa("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {}

    /** On the player's own thread, on the next tick; dropped when the player has left. */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        player.getScheduler().run(plugin, scheduled -> task.run(), null);
    }

    /** After that many ticks on the global region (at least one). */
    public static void later(Plugin plugin, Runnable task, long ticks) {
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1L, ticks));
    }

    /** On the global region thread, on the next tick. */
    public static void global(Plugin plugin, Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    public static boolean folia() {
        return FOLIA;
    }

    private static boolean klasseDa(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
