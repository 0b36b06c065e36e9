// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    /** On the next tick. */
    void execute(Plugin plugin, Runnable run);

    /** delayTicks must be at least 1. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
}
