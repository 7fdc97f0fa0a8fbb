/*
 * Declares two parallel sets of string key/value calls; DatabaseManager backs putValue,
 * getStringOrEmpty and removeValue with global properties, and setValue, getValue and clearValue
 * with device properties.
 */
package com.pelviza.dimensions.enterprise.database;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for storing generic key/data values.
 */
public interface KeyValueStore {
    void putValue(@Nullable String key, @Nullable String value);

    @NotNull
    String getStringOrEmpty(@Nullable String key);

    @NotNull
    String getValue(@Nullable String key);

    void removeValue(@Nullable String key);

    void setValue(@Nullable String key, @Nullable String value);

    void clearValue(@Nullable String key);
}
