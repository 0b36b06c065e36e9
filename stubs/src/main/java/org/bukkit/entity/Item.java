// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.entity;

/** An item lying in the world. */
public interface Item {
}
