// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to a scheduler. */
public interface ScheduledTask {
}
