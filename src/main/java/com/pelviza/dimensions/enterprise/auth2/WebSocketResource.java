package com.pelviza.dimensions.enterprise.auth2;

import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.websocket.WebSocketProcessor;
import com.pelviza.dimensions.enterprise.logging.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocketListener;

/**
 * Wrapper for web socket of a type of resource
 * <p>
 * This class hands the resolved url, the messages to send and its listener to a WebSocketProcessor,
 * which opens the web socket.
 */
public class WebSocketResource {

    private static final String logTag = "WebSocketResource::";

    private final WebSocketProcessor connector;

    private final List<String> messages;

    private final WebSocketListener listener;

    private String url;

    public WebSocketResource(final String resourceString,
                             final WebSocketProcessor connector,
                             final List<String> messages,
                             final WebSocketListener listener,
                             @Nullable final String explicitServer)
            throws ServerUrlException {

        // buildUrl runs before the fields are set and calls the overridable getHttpUtils, so an
        // override must not rely on subclass state.
        this.buildUrl(resourceString, explicitServer);
        this.connector = connector;
        // A null list becomes an empty one. A non-null list is kept by reference, so later changes
        // by the caller reach connect.
        this.messages = messages == null ? new ArrayList<String>() : messages;
        this.listener = listener;
    }

    private String resolveBaseUrl(@Nullable String explicitServer) throws ServerUrlException {
        String baseUrl = getHttpUtils().buildServerUrl(explicitServer);
        // Drops any query string. A ? at index 0 is kept.
        int pos = baseUrl.indexOf('?');
        return pos > 0 ? baseUrl.substring(0, pos) : baseUrl;
    }

    private void buildUrl(String resourceString, @Nullable String explicitServer) throws ServerUrlException {
        String partialResourceString = resourceString;

        // Same joining rules as HttpRequest.buildUrl: http or https urls stay unchanged, and other
        // paths get exactly one slash between the base and the path.
        if (!partialResourceString.toLowerCase().startsWith("http")) {

            String baseUrl = resolveBaseUrl(explicitServer);

            // make sure url has no double slash
            if (baseUrl.endsWith("/") && partialResourceString.startsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }

            if (!baseUrl.endsWith("/") && !partialResourceString.startsWith("/")) {
                baseUrl += "/";
            }

            partialResourceString = baseUrl + partialResourceString;
        }
        Logs.debug(logTag + "Request Uri = " + partialResourceString);
        this.url = partialResourceString;
    }

    protected HttpUtils getHttpUtils() {
        return HttpUtils.getInstance();
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Passes request data to the connector.
     * @param headers headers of the request
     */
    public void connect(Map<String, String> headers) {
        // Each call hands the same url, messages and listener to the connector.
        this.connector.process(this.url, headers, this.messages, this.listener);
    }
}
