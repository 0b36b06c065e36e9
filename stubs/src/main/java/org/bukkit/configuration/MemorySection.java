// Stand-in for the Bukkit API (not the real server): called members only.
package org.bukkit.configuration;

import java.util.*;

/** A section in memory: keys in insertion order to values or child sections, and comments per key. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final String name;
    private final String fullPath;

    protected MemorySection() { this(null, ""); }

    protected MemorySection(MemorySection parent, String name) {
        this.name = name;
        fullPath = parent == null || parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    /** The section holding the path's last key, or null; with create, missing sections are made. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        // The separator is always '.' here, while Bukkit takes it from the root's options.
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            if (!(section.values.get(key) instanceof MemorySection)) {
                if (!create)
                    return null;
                section.values.put(key, new MemorySection(section, key));
            }
            section = (MemorySection) section.values.get(key);
        }
        return section;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child)
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
        });
        return keys;
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty())
            return this;
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.values.get(last(path));
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        if (value != null)
            section.values.put(last(path), value);
        else if (section != null) {
            section.values.remove(last(path));
            section.comments.remove(last(path));
        }
    }

    /**
     * Bukkit's get(path) and contains(path) also look at the root's default values; this stub
     * keeps no defaults, so both see only what was set.
     */
    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public Object get(String path) { return get(path, null); }
    @Override public String getString(String path) { return getString(path, null); }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public double getDouble(String path) { return getDouble(path, 0D); }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean isList(String path) { return get(path) instanceof List; }
    @Override public String getName() { return name; }
    @Override public String getCurrentPath() { return fullPath; }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list)
            for (Object o : list)
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                    out.add(String.valueOf(o));
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        // Bukkit also turns a Character element into its char code; this stub leaves such elements
        // out.
        if (get(path) instanceof List<?> list)
            for (Object o : list)
                if (o instanceof Number n)
                    out.add(n.intValue());
                else if (o instanceof String s)
                    try {
                        out.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException notANumber) { /* left out */ }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = holder(path, true);
        MemorySection child = new MemorySection(section, last(path));
        section.values.put(child.name, child);
        return child;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> sub)
                section.createSection(String.valueOf(key), sub);
            else
                section.set(String.valueOf(key), value);
        });
        return section;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection section = holder(path, false);
        List<String> lines = section == null ? null : section.comments.get(last(path));
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        MemorySection section = holder(path, false);
        String key = last(path);
        // Comments belong to a key: a key that is not there takes none.
        if (section == null || !section.values.containsKey(key))
            return;
        if (lines == null || lines.isEmpty())
            section.comments.remove(key);
        else
            section.comments.put(key, new ArrayList<>(lines));
    }
}
