/*
 * An unchecked wrapper, so callers that look up the ID don't have to catch I/O exceptions.
 */
package com.pelviza.dimensions.enterprise.installation;

public class InstallationException extends RuntimeException {

    public InstallationException(Exception cause) {
        super(cause);
    }
}
