package com.pelviza.dimensions.enterprise.auth;

import androidx.annotation.NonNull;

/**
 * AuthListener event handler interface for authentication events.
 *
 */
public interface AuthListener {
    /**
     * ExtendedAuthHandler runs the completion before reporting success.
     */
    void onSuccess(@NonNull AuthCompletion completion);

    void onFailure();
}
