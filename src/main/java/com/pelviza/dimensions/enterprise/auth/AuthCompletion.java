package com.pelviza.dimensions.enterprise.auth;

/**
 * Callback interface for a task run when authentication has succeeded.
 *
 */
public interface AuthCompletion {
    /**
     * No arguments and no result. Implementations act through their own state.
     */
    void onComplete();
}
