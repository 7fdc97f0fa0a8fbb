/*
 * Holds the process-wide Logger and KeyValueStore, a TraceLogger and a CachedStore created when
 * the class loads. The getters return the current instances. The setters replace them only when
 * WFDimensions reports a unit test, and throw IllegalArgumentException otherwise.
 */
package com.pelviza.dimensions.enterprise.logging;

import com.pelviza.dimensions.enterprise.WFDimensions;

/**
 * Returns instances of our services.
 */
public final class ServiceLocator {
    static Logger logger = new TraceLogger();
    static KeyValueStore store = new CachedStore();

    private ServiceLocator() {
    }

    public static KeyValueStore getStore() {
        return store;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Set the default service.  For unit tests only.
     *
     * @param newStore set the "default" settings service implementation.
     */
    public static void setStore(final KeyValueStore newStore) {
        // Outside unit tests this throws before any assignment, so production code can't replace
        // the store through this method.
        if (!WFDimensions.isUnitTest()) {
            throw new IllegalArgumentException("This should only be called from a unit test.");
        }
        store = newStore;
    }

    /**
     * Set the default service.  For unit tests only.
     *
     * @param newLogger set the "default" logging implementation.
     */
    public static void setLogger(final Logger newLogger) {
        if (!WFDimensions.isUnitTest()) {
            throw new IllegalArgumentException("This should only be called from a unit test.");
        }
        logger = newLogger;
    }
}
