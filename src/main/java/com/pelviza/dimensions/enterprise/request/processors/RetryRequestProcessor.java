/*
 * Extends the text processor with retries for HTTP 503 responses that carry a Retry-After header.
 * Each executeRequest passes the response headers to onHeadersReceived, which parses Retry-After
 * into retryAfterSeconds. After the first execution, onRequestExecuted loops: it sleeps for
 * computeDelay and then re-executes the same Request. Every retry overwrites the status, text and
 * success fields, so the listeners in run see only the last attempt.
 */
package com.pelviza.dimensions.enterprise.request.processors;

import android.os.SystemClock;

import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.util.DateFormatter;
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RetryRequestProcessor extends TextRequestProcessor {

    protected static final String RETRY_AFTER_HEADER = "Retry-After";
    protected static final int HTTP_SERVICE_UNAVAILABLE = 503;
    private final Random random = new Random();
    protected boolean useRetryAfterHeader;
    private Headers responseHeaders;
    /**
     * Seconds to wait, parsed from the latest response; it is -1 when the header is absent or
     * cannot be parsed, and it is reset on every response.
     */
    private double retryAfterSeconds;

    public RetryRequestProcessor(
            final OkHttpClient client,
            final PersistentCookieJar cookieJar,
            final SecureHeaderGenerator secureHeaderGenerator,
            boolean useRetryAfterHeader) {
        super(client, cookieJar, secureHeaderGenerator);
        this.useRetryAfterHeader = useRetryAfterHeader;
        // LOG_TAG is an instance field, so this changes only the prefix of this object's log
        // lines.
        LOG_TAG = "HttpRetryRequestProcessor::";
    }

    /**
     * Reads responseHeaders, so onHeadersReceived must already have run for the current response.
     */
    private boolean shouldRetry() {
        return (this.statusCode == HTTP_SERVICE_UNAVAILABLE) && (this.responseHeaders.get(RETRY_AFTER_HEADER) != null);
    }

    // Uses the Retry-After value when enabled and known, otherwise a random delay with a growing upper bound.
    private long computeDelay(final int retryNumber) {
        final String tag = LOG_TAG + Thread.currentThread().getName() + "::";
        long retryDelay;
        // The negated comparison also sends NaN to backoff, since NaN fails every comparison.
        // useRetryAfterHeader only picks the delay; shouldRetry ignores it.
        if (!this.useRetryAfterHeader || !(this.retryAfterSeconds >= 0)) {
            Logs.debug(tag + "Using exponential backoff for delay");
            // retryNumber 2 draws from 1000–4000 ms and 3 from 1000–8000 ms; 1, like any other
            // number, uses the default range of 1000–2000 ms.
            switch (retryNumber) {
                case 2:
                    retryDelay = randomDelay(1000, 4000);
                    break;
                case 3:
                    retryDelay = randomDelay(1000, 8000);
                    break;
                default:
                    retryDelay = randomDelay(1000, 2000);
            }
        } else {
            Logs.debug(tag + "Using Retry-After header value for delay");
            // The cast truncates, so 0.0015 seconds becomes a 1 ms wait, and a value of 0, from a
            // past date or "0", means no wait.
            retryDelay = (long) (retryAfterSeconds * 1000);
        }
        return retryDelay;
    }

    @Override
    protected void onHeadersReceived(final Headers headers) {
        super.onHeadersReceived(headers);
        final String tag = LOG_TAG + Thread.currentThread().getName() + "::";

        this.responseHeaders = headers;
        // Reset first so that a value from an earlier response never carries over to one without
        // the header.
        this.retryAfterSeconds = -1;
        if (headers.get(RETRY_AFTER_HEADER) != null) {
            Logs.debug(tag + "Retry-After header found in response headers");
            // getDate returns null when the value is not an HTTP date, and the code then tries to
            // read a number of seconds such as "120".
            Date retryAfterDate = headers.getDate(RETRY_AFTER_HEADER);
            if (retryAfterDate == null) {
                Logs.debug(tag + "Retry-After header not an HTTP date, try to parse seconds");
                String seconds = headers.get(RETRY_AFTER_HEADER);
                if (seconds != null) {
                    try {
                        this.retryAfterSeconds = Double.parseDouble(seconds);
                        Logs.debug(tag + "Retry-After " + this.retryAfterSeconds + " seconds");
                    } catch (NumberFormatException exception) {
                        this.retryAfterSeconds = -1;
                        Logs.debug(tag + "Failed to parse seconds, should fallback to exponential backoff now");
                    }
                }
            } else {
                Logs.debug(tag + "Retry-After header is an HTTP date: " + new DateFormatter().formatGmt(retryAfterDate.getTime(), true));
                long currentDateMillis = System.currentTimeMillis();
                if (retryAfterDate.compareTo(new Date(currentDateMillis)) > 0) {
                    Logs.debug(tag + "Date is in future, calculating delay time");
                    // Dividing by 1000.0 keeps fractions: a date 2500 ms ahead gives 2.5 seconds.
                    this.retryAfterSeconds = (retryAfterDate.getTime() - currentDateMillis) / 1000.0;
                } else {
                    this.retryAfterSeconds = 0;
                    Logs.debug(tag + "Date is in the past, delay will be 0 seconds");
                }
            }
        }
    }

    @Override
    protected void onRequestExecuted(final Request request) throws IOException {
        super.onRequestExecuted(request);
        final String tag = LOG_TAG + Thread.currentThread().getName() + "::";
        Logs.debug(tag + "Response code: " + this.statusCode + ", Retry-After header: " + this.responseHeaders.get(RETRY_AFTER_HEADER));
        // Retries at most three times while the server answers 503 with a Retry-After header.
        if (shouldRetry()) {
            // Trace: the three retries compute their delays with retryNumber 1, 2 and 3; after the
            // third retry retryNumber is 4, and the loop ends whatever the status is.
            int retryNumber = 1;
            do {
                long delay = computeDelay(retryNumber);
                Logs.debug(tag + "Retry number: " + retryNumber + ", delay: " + delay + " ms");

                long now = System.currentTimeMillis();
                sleep(delay);
                now = System.currentTimeMillis() - now;
                Logs.debug(tag + "Waited " + now + " ms");

                // Blocks the worker thread again; an IOException here escapes to run's catch,
                // which reports a failure.
                executeRequest(request);
                retryNumber++;
                if (!shouldRetry())
                    break;
            } while (retryNumber < 4);
        }
    }

    /**
     * The range is inclusive: randomDelay(1000, 4000) calls nextInt(3001), which gives 0–3000, and
     * then adds 1000. maximum must be at least minimum, because nextInt rejects a bound of zero or
     * less.
     */
    protected long randomDelay(final int minimum, final int maximum) {
        return ((long) this.random.nextInt(maximum - minimum + 1)) + minimum;
    }

    /**
     * Kept overridable so the wait can be replaced; SystemClock.sleep does not throw on
     * interruption and waits the full time.
     */
    protected void sleep(final long delay) {
        SystemClock.sleep(delay);
    }
}
