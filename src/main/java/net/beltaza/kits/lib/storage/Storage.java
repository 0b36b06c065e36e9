package net.beltaza.kits.lib.storage;

import java.util.Map;

/** Rows of string fields, per namespace. */
public interface Storage {

    /** Every row of the namespace: row -> field -> value. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces the whole row. */
    void write(String namespace, String row, Map<String, String> fields);

    void delete(String namespace, String row);

    /** Writes what changed since the last flush. */
    void flush();

    /** Flushes; the storage is not used afterwards. */
    void close();
}
