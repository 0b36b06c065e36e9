// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    void cancel();
}
