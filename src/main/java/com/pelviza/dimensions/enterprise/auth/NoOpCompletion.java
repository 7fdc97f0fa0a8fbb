package com.pelviza.dimensions.enterprise.auth;

/**
 * A completion handler that doesn't do anything
 *
 */
public class NoOpCompletion implements AuthCompletion {
    /**
     * Empty: used where an AuthCompletion is required but nothing should follow success.
     */
    @Override
    public void onComplete() {
    }
}
