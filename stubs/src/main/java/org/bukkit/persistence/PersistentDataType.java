// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.persistence;

/** How a value is kept: the stand-in keeps bytes only. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() { };
}
