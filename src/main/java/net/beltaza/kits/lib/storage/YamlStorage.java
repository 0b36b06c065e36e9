package net.beltaza.kits.lib.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** data/&lt;namespace&gt;.yml: one section per row, read on first use and kept in memory. */
final class YamlStorage implements Storage {

    private final File folder;
    private final Logger logger;
    private final Map<String, Map<String, Map<String, String>>> rows = new HashMap<>();
    private final Set<String> changed = new HashSet<>();

    YamlStorage(File folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    private Map<String, Map<String, String>> namespace(String namespace) {
        return rows.computeIfAbsent(namespace, name -> {
            YamlConfiguration file = YamlConfiguration.loadConfiguration(file(name));
            Map<String, Map<String, String>> read = new LinkedHashMap<>();
            for (String row : file.getKeys(false)) {
                ConfigurationSection section = file.getConfigurationSection(row);
                if (section == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                for (String field : section.getKeys(false)) fields.put(field, section.getString(field));
                read.put(row, fields);
            }
            return read;
        });
    }

    private File file(String namespace) {
        return new File(folder, namespace + ".yml");
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        namespace(namespace).forEach((row, fields) -> copy.put(row, new LinkedHashMap<>(fields)));
        return copy;
    }

    @Override
    public synchronized void write(String namespace, String row, Map<String, String> fields) {
        namespace(namespace).put(row, new LinkedHashMap<>(fields));
        changed.add(namespace);
    }

    @Override
    public synchronized void delete(String namespace, String row) {
        if (namespace(namespace).remove(row) != null) changed.add(namespace);
    }

    @Override
    public synchronized void flush() {
        // A namespace that could not be written stays changed and is tried again on the next flush.
        changed.removeIf(namespace -> {
            YamlConfiguration file = new YamlConfiguration();
            rows.get(namespace).forEach(file::createSection);
            try {
                file.save(file(namespace));
                return true;
            } catch (IOException e) {
                logger.warning("Could not write " + file(namespace) + ": " + e);
                return false;
            }
        });
    }

    @Override
    public void close() {
        flush();
    }
}
