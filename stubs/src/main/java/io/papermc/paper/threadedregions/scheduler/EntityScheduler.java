// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the entity's own thread (on Paper: the main thread), while the entity exists. */
public interface EntityScheduler {
    /** On the next tick; null when the entity is gone, retired then runs instead of the task. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    /** delayTicks must be at least 1. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
