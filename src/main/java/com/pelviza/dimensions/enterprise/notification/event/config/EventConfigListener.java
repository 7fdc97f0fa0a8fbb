/*
 * Handles the socket that returns event configuration. The first text message carrying an "args"
 * array is handed, as JSON text, to an EventThreadLauncher for saving, and the socket is then
 * closed. A per-instance counter closes the socket after five text messages whether or not
 * configuration arrived. Binary frames close it at once, and failures log the response before
 * closing.
 */
package com.pelviza.dimensions.enterprise.notification.event.config;

import com.pelviza.dimensions.enterprise.auth2.WebSocketCloseCodes;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.notification.event.threads.EventThreadLauncher;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web socket connection listener for the notification event configuration.
 */

public class EventConfigListener extends WebSocketCloseCodes {

    private static final String LOG_PREFIX = "EventConfigListener::";

    /**
     * Counts text messages on this socket; nothing in this class resets it, so it only grows over
     * the listener's life.
     */
    private int messageCount = 0;

    /**
     * Overridable factory so the saving step can be replaced without changing onMessage.
     */
    protected EventThreadLauncher createEventConfigSaver() {
        return new EventThreadLauncher();
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Logs.info(LOG_PREFIX + "CLOSED: " + code + " " + reason);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Logs.info(LOG_PREFIX + "CLOSING: " + code + " " + reason);
        // Answering the peer's close frame with a normal close completes the closing handshake.
        webSocket.close(CLOSE_NORMAL, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        Logs.error(LOG_PREFIX + "Web socket failure", t);
        if (response != null) {
            try {
                // Reading the body can throw, so it is guarded separately and the socket is still
                // closed below.
                Logs.error(LOG_PREFIX + "Response code: " + response.code() + ", response message: "
                        + response.message() + ", response body: " + response.body().string());
            } catch (Exception e) {
                Logs.error(LOG_PREFIX + "Exception reading response", e);
            }
        }
        webSocket.close(CLOSE_POLICY_VIOLATION, null);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Logs.info(LOG_PREFIX + "MESSAGE: " + text);

        messageCount++;

        try {
            JSONObject json = new JSONObject(text);

            if (json.has("args")) {
                JSONArray jsonArray = json.getJSONArray("args");
                EventThreadLauncher saveTask = createEventConfigSaver();
                // Only the args array is passed on, e.g. {"name":..., "args":[{...}]} forwards
                // "[{...}]"; messages without args just count toward the limit.
                saveTask.startSaveConfig(jsonArray.toString());
                webSocket.close(CLOSE_NORMAL, null);
            }
        } catch (JSONException e) {
            Logs.error(LOG_PREFIX + "Message exception", e);
        }

        Logs.debug(LOG_PREFIX + "Message count: " + messageCount);

        // Example: four messages without args leave the socket open; the fifth closes it with a
        // normal code.
        if (messageCount >= 5) {
            Logs.debug(LOG_PREFIX + "Message count max reached, closing socket");
            webSocket.close(CLOSE_NORMAL, null);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Logs.info(LOG_PREFIX + "MESSAGE: " + bytes.hex());
        // Binary frames carry nothing this listener can parse, so the socket is closed with the
        // unsupported-data code.
        webSocket.close(CLOSE_UNSUPPORTED_DATA, null);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Logs.info(LOG_PREFIX + "Open socket. " + response.message());
    }
}
