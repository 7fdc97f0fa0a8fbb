/*
 * Opens an OkHttp websocket on a background executor and sends the queued messages through it.
 * process stores the URL, headers, messages and listener in fields, then hands this object to the
 * executor inherited from RequestProcessor. run, on the executor's thread, builds the request with
 * the inherited header logic, opens the socket, and sends each message in list order. Because the
 * values travel through fields, run sends whatever the most recent process call stored.
 */
package com.pelviza.dimensions.enterprise.websocket;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.request.RequestProcessor;
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Request handler that opens a websocket connection for receiving server messages
 */
public class WebSocketRequestProcessor extends RequestProcessor implements WebSocketProcessor {
    /**
     * Keyword for the log used by this class
     */
    private static final String LOG_PREFIX = "WebSocketRequestProcessor::";

    /**
     * Websocket listener
     */
    private WebSocketListener listener;

    /**
     * Messages to send to the server once the socket is opened
     */
    private List<String> messages;

    /**
     * Constructor, initializes our OkHttp client as well as the cookie store
     *
     * @param client          client to make requests with
     * @param userCookieStore our user's cookie store
     * @param generator       generator for secure headers
     */
    public WebSocketRequestProcessor(@NonNull final OkHttpClient client,
                                     @NonNull final PersistentCookieJar userCookieStore,
                                     @NonNull final SecureHeaderGenerator generator) {
        super(client, userCookieStore, generator);
    }

    /**
     * Executes the request
     *
     * @param serverUrl - the URL to connect the socket to
     * @param headers - a map of headers to pass on the request
     * @param messages - a list of messages to send to the server once the socket is opened
     * @param listener - a java websocket listener callback
     */
    @Override
    public void process(final String serverUrl, final Map<String, String> headers, final List<String> messages, final WebSocketListener listener) {
        this.url = serverUrl;
        // Null headers or messages become empty collections, so run can iterate without null
        // checks. Non-null collections are kept by reference, not copied.
        this.headers = headers == null ? new HashMap<String, String>() : headers;
        this.messages = messages == null ? new ArrayList<String>() : messages;
        this.listener = listener;

        // The thread name in the prefix shows the calling thread, which can be compared with the
        // thread that run logs.
        final String PREFIX = LOG_PREFIX + Thread.currentThread().getName() + "::";

        Logs.debug(PREFIX + "About to execute request for: " + serverUrl);
        // The executor and the url and headers fields come from RequestProcessor.
        this.executor.execute(this);
    }

    /**
     * @return handle for main (UI) thread
     */
    protected Thread getMainThread() {
        // Protected, so a subclass can supply a different thread for the main-thread check in run.
        return Looper.getMainLooper().getThread();
    }

    /**
     * Exposes the socket constructor to facilitate testing
     *
     * @param request  - the HTTP request to send to the server
     * @param listener - a java websocket listener callback
     * @return Opens up the WebSocket
     */
    protected WebSocket openSocket(final Request request, final WebSocketListener listener) {
        // Uses the client from RequestProcessor. The returned WebSocket is the handle that run
        // sends messages on.
        return getClient().newWebSocket(request, listener);
    }

    /**
     * Opens the websocket and sends the queued messages to the server.
     */
    @Override
    public void run() {
        final String PREFIX = LOG_PREFIX + Thread.currentThread().getName() + "::";
        // Report when executing on UI thread
        if (getMainThread() == Thread.currentThread()) {
            // This is only logged; the request still proceeds on the current thread.
            Logs.error(PREFIX + "Currently executing on main (UI) thread");
        }
        Logs.debug(PREFIX + "Executing request for: " + this.url);
        try {
            // applyHeaders, from RequestProcessor, adds the headers to the builder before the URL
            // is set.
            final Request.Builder request = new Request.Builder();

            // Any existing headers we should carry through as well
            applyHeaders(request, false);

            // An invalid URL makes Request.Builder.url throw IllegalArgumentException. The catch
            // below logs it, and openSocket is never reached, so the listener gets no events.
            request.url(this.url);
            final WebSocket webSocket = openSocket(request.build(), this.listener);
            // Messages go to send as soon as newWebSocket returns. OkHttp queues outgoing messages
            // until the connection is ready, and send reports a closed socket by returning false
            // rather than throwing.
            for (final String message : this.messages) {
                webSocket.send(message);
            }
        } catch (Exception e) {
            // Log the subject
            Logs.error(PREFIX + "Error processing request for URI: " + this.url, e);
        }
    }
}
