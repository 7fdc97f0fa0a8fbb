/*
 * Text request bound to one url that the constructor resolves once, optionally against an explicit
 * server. Each verb method builds its body, calls send and returns the id that send used. Calls on
 * one object reuse the same url and get ids 1, 2, 3 in call order.
 */
package com.pelviza.dimensions.enterprise.auth2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.request.processors.RequestLoader;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Sends a String over HTTP.
 */
public class StringRequest extends HttpRequest<String> {

    /**
     * A null explicitServer uses the current session's url. buildUrl throws ServerUrlException if
     * the path is relative and no usable server url is stored.
     */
    public StringRequest(Context context, String path, RequestLoader<String> dispatcher, @Nullable String explicitServer)
            throws ServerUrlException {

        this.context = context;
        this.buildUrl(path, explicitServer);
        this.dispatcher = dispatcher;
    }

    @Override
    void send(HttpMethod httpMethod, HttpCallback<String> callback, Map<String, String> headers, RequestBody body) {
        // Increments requestId and passes it, so the public methods return the id that was sent.
        dispatcher.load(this.context, ++this.requestId, callback, this.url, httpMethod, headers, body);
    }

    public long delete(HttpCallback<String> callback, Map<String, String> headers) {
        send(HttpMethod.DELETE, callback, headers, null);
        return this.requestId;
    }

    public long get(HttpCallback<String> callback, Map<String, String> headers) {
        send(HttpMethod.GET, callback, headers, null);
        return this.requestId;
    }

    /**
     * Each map entry becomes one form field in map iteration order, sent as
     * application/x-www-form-urlencoded. A null map throws before anything is sent.
     */
    public long postForm(HttpCallback<String> callback, Map<String, String> headers, Map<String, String> formParams) {

        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }

        send(HttpMethod.POST, callback, headers, formBuilder.build());
        return this.requestId;
    }

    /**
     * The json text is sent as given, unchecked, with the type "application/json; charset=utf-8".
     */
    public long post(HttpCallback<String> callback, Map<String, String> headers, String json) {

        MediaType appJson = MediaType.parse(jsonMediaType);
        RequestBody body = RequestBody.create(json, appJson);

        send(HttpMethod.POST, callback, headers, body);
        return this.requestId;
    }

    /**
     * Builds the same kind of body as post but sends it with PUT.
     */
    public long put(HttpCallback<String> callback, Map<String, String> headers, String json) {

        MediaType appJson = MediaType.parse(jsonMediaType);
        RequestBody body = RequestBody.create(json, appJson);

        send(HttpMethod.PUT, callback, headers, body);
        return this.requestId;
    }
}
