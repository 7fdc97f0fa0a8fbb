package com.pelviza.dimensions.enterprise.logging;

/**
 * Interface for a key/value store.  Implementations are responsible for persisting data until it is explicitly removed.
 */
public interface KeyValueStore {
    /**
     * Put a key value entry.
     *
     * @param key   key to be inserted.
     * @param value value to be associated with the key.
     */
    void put(String key, String value);

    /**
     * Remove a key/value entry.
     *
     * @param key key to be removed.
     */
    void remove(String key);

    /**
     * Retrieve a key/value entry.
     *
     * @param key key to be fetched.
     * @return value associated with the key.
     */
    String get(String key);
}
