package com.pelviza.dimensions.enterprise.logging;

/**
 * This interface is used for logging related tasks.
 * <p>
 * Implementations are responsible for persisting all trace or trace related settings.
 */
public interface Logger {
    /**
     * Logs a message at debug level.
     *
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    void debug(String tag, String message);

    /**
     * Disables tracing.
     */
    void disableTracing();

    /**
     * Logs a message at error level.
     *
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    void error(String tag, String message);

    /**
     * Logs a message at error level.
     *
     * @param tag       tags the log statement.
     * @param message   message to be logged.
     * @param throwable include the stack stace of the throwable in the log.
     */
    void errorWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Logs a message at info level.
     *
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    void info(String tag, String message);

    /**
     * Returns true if trace file is present.
     *
     * @return true or false
     */
    boolean hasTraceFile();

    /**
     * Returns true if tracing is on.
     *
     * @return true or false
     */
    boolean isTracing();

    /**
     * Masks a sensitive value such as a password, name or auth token.
     *
     * @param value value to be sanitized.
     * @return sanitized value.
     */
    String maskSensitive(String value);

    /**
     * Enables tracing
     *
     * @param passCode passCode used to generate the tracing key.
     */
    void enableTracing(String passCode);

    /**
     * Gets the file path for the trace file.
     *
     * @return file path for the trace file.
     */
    String getTracePath();

    /**
     * Logs a message at verbose level.
     *
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    void verbose(String tag, String message);

    /**
     * Logs a message at warning level.
     *
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    void warn(String tag, String message);

    /**
     * Logs a message at "what a terrible failure" level.
     *
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    void wtf(String tag, String message);
}
