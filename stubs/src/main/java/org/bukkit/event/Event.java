// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.event;

/**
 * Unlike Bukkit, the async flag is dropped here and there is no isAsynchronous.
 */
public abstract class Event {
    protected Event() { }

    /** isAsync: fired off the main thread. */
    protected Event(boolean isAsync) { }
}
