package com.pelviza.dimensions.enterprise.auth2;

import android.content.Context;

import com.pelviza.dimensions.enterprise.request.processors.RequestLoader;

import java.io.InputStream;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * Requests a resource as an InputStream over HTTP.
 */
public class InputStreamRequest extends HttpRequest<InputStream> {

    /**
     * Always resolves a relative path against the current session's server, and throws
     * ServerUrlException when none is stored.
     */
    public InputStreamRequest(Context context, String resourceString, RequestLoader<InputStream> dispatcher) throws ServerUrlException {
        this.context = context;
        this.buildUrl(resourceString, null);
        this.dispatcher = dispatcher;
    }

    @Override
    void send(HttpMethod httpMethod, HttpCallback<InputStream> callback, Map<String, String> headers, RequestBody body) {
        // Increments requestId and passes it, so each send on this object uses a new id and
        // download returns the id that was sent.
        dispatcher.load(this.context, ++this.requestId, callback, this.url, httpMethod, headers, body);
    }

    public long download(HttpCallback<InputStream> callback, Map<String, String> headers) {
        send(HttpMethod.GET, callback, headers, null);
        return this.requestId;
    }
}
