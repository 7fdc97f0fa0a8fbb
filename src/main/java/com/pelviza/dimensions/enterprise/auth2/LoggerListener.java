/*
 * Logs each web socket event and shuts the socket after most of them. It closes normally after the
 * first text or binary message or when the peer starts closing. On failure it closes with the
 * policy-violation code. Opening only logs, so the socket stays open until one of those events.
 */
package com.pelviza.dimensions.enterprise.auth2;

import javax.annotation.Nullable;

import com.pelviza.dimensions.enterprise.logging.Logs;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

/**
 * Writes event messages of WebSocketResource processing to the logs.
 */
public class LoggerListener extends WebSocketCloseCodes {

    private static final String logTag = "LoggerListener::";

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Logs.info(logTag + "CLOSED: " + code + " " + reason);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Logs.info(logTag + "CLOSING: " + code + " " + reason);
        // Answers the peer's close with a normal close so the closing handshake completes.
        webSocket.close(CLOSE_NORMAL, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        Logs.error(logTag + "Web socket failure", t);
        if (response != null) {
            try {
                // body() may be null or unreadable. Either exception is caught and logged, so the
                // close below still runs.
                Logs.error(logTag + "Response code: " + response.code() + ", response message: " + response.message() + ", response body: " + response.body().string());
            } catch (Exception ex) {
                Logs.error(logTag + "Exception reading response", ex);
            }
        }
        webSocket.close(CLOSE_POLICY_VIOLATION, null);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Logs.info(logTag + "MESSAGE: " + text);
        webSocket.close(CLOSE_NORMAL, null);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary payloads are logged as hex text rather than raw bytes.
        Logs.info(logTag + "MESSAGE: " + bytes.hex());
        webSocket.close(CLOSE_NORMAL, null);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Logs.info(logTag +"Open socket. " + response.message());
    }
}
