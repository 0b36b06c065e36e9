// Stand-in for the Bukkit API (not the real server): called members only.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of keys and values; a path joins keys with '.'. */
public interface ConfigurationSection {

    /** The keys in insertion order; with deep, the paths inside child sections too. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);
    Object get(String path, Object def);

    /** A null value removes the key; missing sections on the way are created. */
    void set(String path, Object value);

    String getString(String path);
    String getString(String path, String def);

    int getInt(String path);
    int getInt(String path, int def);

    long getLong(String path);
    long getLong(String path, long def);

    double getDouble(String path);
    double getDouble(String path, double def);

    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);

    boolean isList(String path);
    boolean isConfigurationSection(String path);

    /** Never null: empty when there is no list. */
    List<String> getStringList(String path);

    /** Never null: empty when there is no list. */
    List<Integer> getIntegerList(String path);

    /** Null when the path holds no section. */
    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);

    /** Nested maps become nested sections. */
    ConfigurationSection createSection(String path, Map<?, ?> map);

    /** The comment lines above the key; never null; a blank line is a null element. */
    List<String> getComments(String path);

    /** Null or an empty list removes the comments. */
    void setComments(String path, List<String> comments);

    /** The last element of the path; "" for the root. */
    String getName();

    /** The full path from the root; "" for the root. */
    String getCurrentPath();
}
