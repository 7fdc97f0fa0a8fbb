/*
 * Runs at background priority to ask the server for the event configuration. It builds a single
 * request message, opens a web socket on the primus path with the CSRF token, and leaves the reply
 * to EventConfigListener. Without a token nothing is sent, and connection or other errors are
 * logged, not thrown.
 */
package com.pelviza.dimensions.enterprise.notification.event.config;

import android.os.Process;

import com.pelviza.dimensions.enterprise.auth2.ServerUrlException;
import com.pelviza.dimensions.enterprise.auth2.WebSocketResource;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the retrieval of the event configuration data and responsible for making
 * the subsequent request.
 */

public class RetrieveEventConfigTask implements Runnable {

    private static final String LOG_PREFIX = "RetrieveEventConfigTask::";

    private String csrfToken;

    public RetrieveEventConfigTask(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    /**
     * Each call creates a new EventConfigListener, so its message counter starts at zero for every
     * request.
     */
    protected WebSocketResource sendRequest(List<String> messages) throws ServerUrlException {
        // The token is placed into the csrf query parameter unencoded.
        String resource = "/primus?csrf=" + csrfToken;

        return getSocketManager().createWebSocketResource(
                resource, messages, new EventConfigListener(), null);
    }

    /**
     * Overridable access to the shared resource factory that builds the socket.
     */
    protected ResourceFactory getSocketManager() {
        return ResourceFactory.Companion.getInstance();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            // A null or empty token returns before any connection is attempted.
            if (csrfToken == null || csrfToken.isEmpty()) {
                Logs.info(LOG_PREFIX + "Cannot retrieve the event configuration.");
                return;
            }

            Logs.debug(LOG_PREFIX + "Requesting event configuration.");

            // The request message is {"name":"/get/mobileapp/eventconfig","args":[]}; the listener
            // acts on the first reply that carries an args key.
            JSONObject messageObject = new JSONObject();
            messageObject.put("name", "/get/mobileapp/eventconfig");
            messageObject.put("args", new JSONArray());

            List<String> messages = new ArrayList<>();
            messages.add(messageObject.toString());

            WebSocketResource webSocketResource = sendRequest(messages);
            webSocketResource.connect(null);
        } catch (ServerUrlException e) {
            Logs.error(LOG_PREFIX + "Failed to create web socket web socket connection to server", e);
        } catch (Exception e) {
            // Catching Exception last keeps any runtime failure from leaving the thread uncaught.
            Logs.error(LOG_PREFIX + "Unexpected exception: ", e);
        }
    }

}
