/*
 * Static entry point for logging. Each method forwards its message, tagged with the shared TAG, to
 * the Logger that ServiceLocator currently returns, so replacing that logger redirects every call.
 * mask hands the value straight to the logger's maskSensitive and returns its result.
 */
package com.pelviza.dimensions.enterprise.logging;

/**
 * This class provides a common Logger instance for all logging calls.
 */
public final class Logs {
    /**
     * Our tag to display all of our log output with.
     */
    static String TAG = "UKGDimensions";

    /**
     * Private, so the class is used only through its static methods.
     */
    private Logs() {
    }

    /**
     * Logs a message at debug level.
     *
     * @param message message to be logged.
     */
    public static void debug(final String message) {
        getLogger().debug(TAG, message);
    }

    /**
     * Logs a message at error level.
     *
     * @param value the error message
     */
    public static void error(final String value) {
        getLogger().error(TAG, value);
    }

    /**
     * Logs message at error level with throwable.
     *
     * @param value     the error message
     * @param throwable Throwable to be dumped in the stack trace.
     */
    public static void error(final String value, final Throwable throwable) {
        // The throwable goes to errorWithThrowable. With TraceLogger, only the message text
        // reaches the trace file, while the stack trace goes only to Android's Log.
        getLogger().errorWithThrowable(TAG, value, throwable);
    }

    /**
     * The logger is looked up on every call rather than kept in a field, so a logger installed
     * later through ServiceLocator.setLogger takes effect at once.
     */
    private static Logger getLogger() {
        return ServiceLocator.getLogger();
    }

    /**
     * Logs a message at info level.
     *
     * @param value message to be logged.
     */
    public static void info(final String value) {
        getLogger().info(TAG, value);
    }

    /**
     * Masks a sensitive value such as a password, name or auth token.
     *
     * @param value value to be masked.
     * @return Masked string.
     */
    public static String mask(final String value) {
        return getLogger().maskSensitive(value);
    }

    /**
     * Logs a message at verbose level.
     *
     * @param value message to be logged.
     */
    public static void verbose(final String value) {
        getLogger().verbose(TAG, value);
    }

    /**
     * Logs a message at warning level.
     *
     * @param value message to be logged.
     */
    public static void warn(final String value) {
        getLogger().warn(TAG, value);
    }

    /**
     * Logs a message at "what a terrible failure" level.  It's typically used to report conditions that
     * should never happen.
     *
     * @param value message to be logged.
     */
    public static void wtf(final String value) {
        getLogger().wtf(TAG, value);
    }
}
