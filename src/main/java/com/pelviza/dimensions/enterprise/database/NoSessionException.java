/*
 * Checked exception for the case where no session has been created, so callers must catch or
 * declare it.
 */
package com.pelviza.dimensions.enterprise.database;

/**
 * Exception that a session hasn't been created.
 */
public class NoSessionException extends Exception {

    /**
     * Ready-made message text for either constructor.
     */
    public static final String NO_SESSION_MESSAGE = "No session stored in the database.";

    public NoSessionException(String detailMessage) {
        super(detailMessage);
    }

    public NoSessionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
