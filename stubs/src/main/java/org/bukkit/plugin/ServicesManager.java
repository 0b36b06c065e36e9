// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.plugin;

public interface ServicesManager {
    /** The provider registered for the service, or null. */
    <T> T load(Class<T> service);
}
