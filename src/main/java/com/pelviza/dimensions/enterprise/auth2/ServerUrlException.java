package com.pelviza.dimensions.enterprise.auth2;

// Thrown when the settings for the server cannot be found
public class ServerUrlException extends Exception {

    public static final String NO_SERVER_MESSAGE = "No server found to build a relative url with.";

    /**
     * Checked, so request constructors that resolve relative paths must declare or handle it.
     */
    public ServerUrlException(String message) {
        super(message);
    }

    public ServerUrlException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
