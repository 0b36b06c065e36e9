// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit;

public class Location {
    private final double x;

    /** The stand-in keeps only x, which tells the players apart. */
    public Location(World world, double x, double y, double z) {
        // Paper's Location also stores the world, y and z, which this one drops.
        this.x = x;
    }

    public double getX() { return x; }
}
