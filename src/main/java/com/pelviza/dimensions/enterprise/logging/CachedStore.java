/*
 * Write-through key/value store: put and remove go to the DatabaseManager first and then to an LRU
 * cache of ten entries. A get that misses the cache loads the value from the database and caches
 * it. The cache is static, so every instance shares it. Each operation holds the cache's monitor,
 * so the database call and the cache update happen as one step with respect to other threads.
 */
package com.pelviza.dimensions.enterprise.logging;

import android.util.LruCache;

import com.pelviza.dimensions.enterprise.database.DatabaseManager;

/**
 * Cached writethrough persistent cache implementation.  This implementation caches up to {@link #MAX_CACHE_SIZE} items.
 * All records are persisted to the database.
 * If no record is found in the cache, the database is queried and the result is cached.
 */
public class CachedStore implements KeyValueStore {

    /**
     * Maximum number of cache entries
     */
    private static final int MAX_CACHE_SIZE = 10;

    /**
     * Our underlying cache, backed by an {@link LruCache}
     */
    private static final LruCache<String, String> cache = new LruCache<>(MAX_CACHE_SIZE);

    /**
     * @return default settings implementation
     */
    protected DatabaseManager getDatabase() {
        // Protected, so a subclass can return a different database for every operation below.
        return DatabaseManager.getInstance();
    }

    /**
     * Gets the value for the given key
     *
     * @param key new value will be associated with this key
     * @return value associated with key
     */
    @Override
    public String get(final String key) {
        synchronized (cache) {
            String value = cache.get(key);
            if (value == null) {
                // On a miss, the database value becomes the cached entry, and the final read
                // returns whatever the cache now holds.
                value = getDatabase().getValue(key);
                cache.put(key, value);
            }

            return cache.get(key);
        }
    }

    /**
     * Store a key/value pair into the cache and persist
     *
     * @param key   new value will be associated with this key
     * @param value new value
     */
    @Override
    public void put(final String key, final String value) {
        synchronized (cache) {
            // The database is written before the cache, so if setValue throws, the cache is left
            // unchanged.
            getDatabase().setValue(key, value);
            cache.put(key, value);
        }
    }

    /**
     * Remove the value from the cache and persistent store
     *
     * @param key key to be removed
     */
    @Override
    public void remove(final String key) {
        synchronized (cache) {
            getDatabase().clearValue(key);
            cache.remove(key);
        }
    }
}
