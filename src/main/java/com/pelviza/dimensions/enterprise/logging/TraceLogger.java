/*
 * Logger that writes every message to Android's Log and, while tracing is on, also appends it
 * encrypted to trace.txt in the app's files directory. enableTracing builds a SecureCipher from a
 * pass code and starts a new file: the first line is the Base64 salt, followed by an encrypted
 * header. It also records an expiry time and an on flag in the KeyValueStore. Each log call then
 * goes through traceIfEnabled, which asks isTracing (rebuilding the cipher from saved material if
 * needed), ends tracing once the expiry passes, and appends a numbered, timestamped encrypted
 * line. The sequence counter is static, so all instances share it.
 */
package com.pelviza.dimensions.enterprise.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.util.DateFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used for logging related tasks.
 * <p/>
 * Will log to the {@link Log} as well as write an encrypted trace file if tracing is enabled.
 */
public class TraceLogger implements Logger {
    /**
     * Name of the trace file
     */
    private static final String TRACE_FILE_NAME = "trace.txt";
    /**
     * How long tracing stays enabled, in milliseconds
     */
    private static final long TRACE_EXPIRY_MS = 86400000L;
    /**
     * Sequence number for trace entries
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    /**
     * Used for encrypting the trace file
     */
    protected SecureCipher cipher;
    /**
     * Our tag to display all of our log output with.
     */
    private String TAG_PREFIX = "WFDLogger::";
    /**
     * Provides formatted dates.
     */
    private DateFormatter dateFormatter = new DateFormatter();
    /**
     * Guards against re-entrant checks of the tracing flag, per thread
     */
    private final ThreadLocal<Boolean> writing = ThreadLocal.withInitial(() -> false);

    /**
     * Set while tracing is being disabled
     */
    protected boolean disabling = false;

    /**
     * Conditionally write the message to the log file if {@link #isTracing()} is enabled.
     * If tracing has expired, it will be disabled after a final note is written.
     *
     * @param value message to write if trace is enabled.
     */
    private void traceIfEnabled(final String value) {
        // isTracing returns true only once a cipher exists, so the expiry check and the writes
        // below always have a key to encrypt with.
        if (isTracing()) {
            if (isTraceExpired()) {
                // The note is written before disableTracing runs, and the original message is
                // still appended after it with the same cipher.
                writeTraceLine("Max trace time exceeded.  Tracing is now disabled.");
                disableTracing();
            }
            writeTraceLine(value);
        }
    }

    /**
     * Writes a timestamp prefixed line to the trace file.
     *
     * @param value message to write to trace file.
     */
    private void writeTraceLine(final String value) {
        appendToTraceFile(value, true, false);
    }

    /**
     * Disables tracing.  Removes the tracing flag, key material and expiration.
     */
    @Override
    public synchronized void disableTracing() {
        try {
            // The disabling flag stops a nested call on the same thread from running the teardown
            // twice. While it is set, isTraceExpired also reports false.
            if (disabling) {
                return;
            }
            disabling = true;
            // The flag is removed first, so isTracing reports tracing off before the key material
            // and the expiry are cleared. cipher.reset clears the stored pass code and salt but
            // leaves this.cipher in place.
            getStore().remove("LOG_TRACING_FLAG");
            if (this.cipher != null) {
                this.cipher.reset();
            }
            getStore().remove("LOG_TRACING_EXPIRATION");
        } finally {
            // Reset in finally, so that an exception from the store or from reset doesn't leave
            // every later disable returning early.
            disabling = false;
        }
    }

    /**
     * Enables tracing.
     * Will remember the "authorization" to log and obtain key from passcode in the {@link KeyValueStore}.
     * Clears any existing trace file.
     *
     * @param passCode passCode used to generate the tracing key.
     */
    @Override
    public void enableTracing(final String passCode) {
        try {
            if (this.cipher != null) {
                this.cipher = null;
            }
            // Creating the cipher generates a new salt and saves it with the pass code. If this
            // throws, the steps below are skipped and the catch logs the error.
            this.cipher = createCipher(passCode);
            final File traceFile = getTraceFile();
            // Removing the old file means the new session's file starts with its own salt, which
            // the header write below puts on the first line.
            if (traceFile.exists()) {
                traceFile.delete();
            }

            // The sequence restarts, so the first prefixed entry after the header gets number 1
            // from incrementAndGet.
            sequence.set(0);
            // The expiry is now plus 86,400,000 ms, which is 24 hours. For example, enabling at
            // time 1,000,000 stores "87400000".
            getStore().put("LOG_TRACING_EXPIRATION", Long.toString(System.currentTimeMillis() + TRACE_EXPIRY_MS));

            final String trace = "Trace started at : " + dateFormatter.formatGmt(System.currentTimeMillis(), false);
            final String deviceInfo = "Device Info:" + '\n' + WFDimensions.getDeviceInfo();
            final String tracePrefix = "=========================================================" + '\n' +
                    trace + '\n' +
                    deviceInfo + '\n' +
                    "App version: 2.05.03.0006" + '\n' +
                    "=========================================================" + '\n' + '\n';

            // The header gets no timestamp prefix. ensureSaltWritten puts the Base64 salt,
            // unencrypted, on the line before the encrypted header, so anyone holding the pass
            // code can derive the key for the lines that follow.
            appendToTraceFile(tracePrefix, false, true);
            // The flag is written last, after the file, cipher and expiry are in place.
            getStore().put("LOG_TRACING_FLAG", Boolean.toString(true));
        } catch (Exception e) {
            Logs.error(TAG_PREFIX + "Issue starting trace logging", e);
        }
    }

    /**
     * Returns true only when the stored flag is "true" and a cipher exists or can be built from
     * saved material. The thread-local writing guard makes a nested call on the same thread return
     * false; this matters because ensureCipher logs through Logs on failure, which would re-enter
     * this method. Any exception is logged and also yields false.
     */
    @Override
    public boolean isTracing() {
        // If cipher is null, we may not have fetched the user's preference flag. Do so now.
        if (!writing.get()) {
            writing.set(true);
            try {
                final boolean flag = Boolean.parseBoolean(getStore().get("LOG_TRACING_FLAG"));
                // Parsed as (flag && cipher == null) ? ensureCipher() : flag. A missing value, or
                // any value other than "true", parses as false.
                return flag && this.cipher == null ? ensureCipher() : flag;
            } catch (Exception e) {
                Logs.error(TAG_PREFIX + "Issue determining if log trace is on", e);
            } finally {
                writing.set(false);
            }
        }
        return false;
    }

    /**
     * @see Logger#warn(String, String)
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    @Override
    public void warn(final String tag, final String message) {
        // Write out the message
        Log.w(tag, message);
        traceIfEnabled(message);
    }

    @Override
    public String maskSensitive(final String value) {
        String newValue;
        if (value != null) {
            // Debuggable builds, and unit tests through isDebuggable, get the value back
            // unchanged.
            if (this.isDebuggable()) {
                newValue = value;
            } else {
                // Otherwise, values longer than 6 characters keep three characters at each end, so
                // "abcdefgh" becomes "abc***fgh". Values of 4 to 6 characters keep the first
                // three, so "abcd" becomes "abc***". Shorter values are returned whole with "***"
                // appended. A null value yields an empty string.
                if (value.length() > 6) {
                    final String prefix = value.substring(0, 3);
                    final String suffix = value.substring(value.length() - 3);
                    newValue = prefix + "***" + suffix;
                } else if (value.length() > 3) {
                    newValue = value.substring(0, 3) + "***";
                } else {
                    newValue = value + "***";
                }
            }
        } else {
            newValue = "";
        }

        return newValue;
    }
    /**
     * @see Logger#info(String, String)
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    @Override
    public void info(final String tag, final String message) {
        // Write out the message
        Log.i(tag, message);
        traceIfEnabled(message);
    }

    /**
     * @see Logger#error(String, String)
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    @Override
    public void error(final String tag, final String message) {
        // Write out the message
        Log.e(tag, message);
        traceIfEnabled(message);
    }

    /**
     * @see Logger#verbose(String, String)
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    @Override
    public void verbose(final String tag, final String message) {
        // Write out the message
        Log.v(tag, message);
        traceIfEnabled(message);
    }

    /**
     * @see Logger#wtf(String, String)
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    @Override
    public void wtf(final String tag, final String message) {
        // Write out the message
        Log.wtf(tag, message);
        traceIfEnabled(message);
    }

    @Override
    public void errorWithThrowable(String tag, String message, Throwable throwable) {
        // Android's Log receives the throwable, but only the message text reaches the trace file.
        Log.e(tag, message, throwable);
        traceIfEnabled(message);
    }

    @Override
    public boolean hasTraceFile() {
        return this.getTraceFile().exists();
    }

    @Override
    public String getTracePath() {
        return this.getTraceFile().getAbsolutePath();
    }

    /**
     * @see Logger#debug(String, String)
     * @param tag     tags the log statement.
     * @param message message to be logged.
     */
    @Override
    public void debug(final String tag, final String message) {
        // Write out the message
        Log.d(tag, message);
        traceIfEnabled(message);
    }

    /**
     * The application instance supplies the files directory for the trace file and the application
     * info used by isDebuggable.
     */
    protected Context getContext() {
        return WFDimensions.getInstance();
    }

    /**
     * @return default settings implementation
     */
    protected KeyValueStore getStore() {
        return ServiceLocator.getStore();
    }

    /**
     * Creates a default cipher
     * @return a new cipher
     * @throws Exception if creation fails
     */
    protected SecureCipher createDefaultCipher() throws Exception {
        return new SecureCipher();
    }

    /**
     * The SecureCipher pass-code constructor also saves the new pass code and salt, which
     * createDefaultCipher later reads back.
     */
    protected SecureCipher createCipher(final String passCode) throws Exception {
        return new SecureCipher(passCode);
    }

    /**
     * Resolves the trace log file.
     *
     * @return context based files directory.
     */
    protected File getTraceFile() {
        return new File(getContext().getFilesDir(), TRACE_FILE_NAME);
    }

    /**
     * Creates a prefix for log file entries.  The prefix consists of bracket enclosed text showing the product
     * name, sequence number, and timestamp.
     *
     * @return String containing the prefix.
     */
    protected String createTimestampPrefix() {
        // The counter is left-padded with underscores to at least five characters, so 42 becomes
        // "___42" while 123456 stays as six digits.
        final StringBuilder sequenceBuffer = new StringBuilder(Integer.toString(sequence.incrementAndGet()));
        while (sequenceBuffer.length() < 5) {
            sequenceBuffer.insert(0, "_");
        }
        final long timestampMillis = System.currentTimeMillis();
        final String gmtTime = dateFormatter.formatGmt(timestampMillis, false);

        return "[WFDMobile " + sequenceBuffer + " " + gmtTime + "] ";
    }

    /**
     * Ensure that the cipher is set up.
     *
     * @return true if a cipher is available.
     */
    protected boolean ensureCipher() {
        if (this.cipher != null) {
            return true;
        }

        boolean result = true;
        try {
            // Rebuilds the cipher from the pass code and salt saved by enableTracing. If that
            // fails, the stored flag is removed, so later isTracing calls return false without
            // trying again.
            this.cipher = createDefaultCipher();
        } catch (Exception e) {
            Logs.debug(TAG_PREFIX + "Trace flag disabled in code");
            getStore().remove("LOG_TRACING_FLAG");
            Logs.error(TAG_PREFIX + "Error initializing log tracing", e);
            result = false;
        }
        return result;
    }

    /**
     * Allows unit tests to differentiate between production and debug to test masking and other log functions.
     *
     * @return true if debug build.
     */
    protected boolean isDebuggable() {
        // Unit tests are always treated as debuggable.
        boolean result = true;
        if (!WFDimensions.isUnitTest()) {
            // Treated as debuggable only when FLAG_DEBUGGABLE is set in the application info.
            result = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return result;
    }

    /**
     * Determines when tracing has expired, or never started
     *
     * @return true if trace time has expired.
     */
    protected boolean isTraceExpired() {
        final long now = System.currentTimeMillis();
        // if disabling, anything goes
        long expiration = -1;
        try {
            // A missing or unparsable expiry leaves -1, which always counts as expired, so tracing
            // without a stored expiry ends at the next trace call.
            expiration = Long.parseLong(getStore().get("LOG_TRACING_EXPIRATION"));
        } catch (NumberFormatException ignored) {
        }

        // While disabling is set, this returns false, so a log call made during teardown doesn't
        // trigger another disable.
        return now >= expiration && !disabling;

    }

    /**
     * Appends the encrypted text to the end of the trace file, optionally with a timestamp prefix.
     *
     * @param logText           message to append to the file.
     * @param prefixEntry       boolean indicating whether to used the current date as a prefix.
     * @param ensureSaltWritten boolean indicating whether to write out the salt.  Should only be used once for a trace session.
     */
    protected void appendToTraceFile(final String logText, final boolean prefixEntry, final boolean ensureSaltWritten) {
        final File traceFile = this.getTraceFile();
        // The writer opens in append mode, and try-with-resources closes it after each entry. Any
        // exception from I/O or encryption is printed and dropped, so it doesn't reach the caller.
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(traceFile, true)))) {
            final String data = prefixEntry ? createTimestampPrefix() + logText : logText;
            if (ensureSaltWritten) {
                pw.println(SecureCipher.encodeBase64(this.cipher.getSalt()));
            }
            // Each entry is encrypted separately and written as one Base64 line, so a reader
            // decrypts the file line by line with the same key.
            pw.println(this.cipher.encrypt(data));
            pw.flush();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
