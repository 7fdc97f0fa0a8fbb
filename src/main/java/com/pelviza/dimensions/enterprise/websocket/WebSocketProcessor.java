/*
 * Defines one operation: open a websocket with the given headers, send a list of messages on it,
 * and deliver events to an OkHttp WebSocketListener.
 */
package com.pelviza.dimensions.enterprise.websocket;

import java.util.List;
import java.util.Map;

import okhttp3.WebSocketListener;

public interface WebSocketProcessor {
    /**
     * Will execute the request
     *
     * @param uri - the URL to connect the socket to
     * @param headers - a map of headers to pass on the request
     * @param messages - a list of messages to send to the server once the socket is opened
     * @param listener - a java websocket listener callback
     */
    void process(final String uri, final Map<String, String> headers, final List<String> messages, final WebSocketListener listener);
}
