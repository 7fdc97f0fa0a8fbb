/*
 * Contract for a store that holds one session token, which can be set, read and cleared.
 */
package com.pelviza.dimensions.enterprise.punch.session;

import org.jetbrains.annotations.NotNull;

public interface SessionStore {
    void setToken(@NotNull String value);
    void clear();
    @NotNull String getToken();
}
