/*
 * Base for HTTP requests that send through a RequestLoader. A subclass sets context and dispatcher
 * and calls buildUrl once to fix the target url. send then passes the method, headers and body to
 * the dispatcher. Relative paths are joined to the server url from HttpUtils, with any query cut
 * off, while paths starting with "http" are kept as given.
 */
package com.pelviza.dimensions.enterprise.auth2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.request.processors.RequestLoader;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpRequest<T> {

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * JSON media type that StringRequest parses for its post and put bodies.
     */
    static final String jsonMediaType = "application/json; charset=utf-8";

    Context context;

    /**
     * Starts at 0; subclasses pre-increment it in send, so the first request sent gets id 1.
     */
    long requestId;

    /**
     * Null until buildUrl runs.
     */
    String url;

    protected HttpUtils getUtils() {
        return HttpUtils.getInstance();
    }

    protected String resolveBaseUrl(@Nullable String explicitServer) throws ServerUrlException {
        String baseUrl = getUtils().buildServerUrl(explicitServer);
        int pos = baseUrl.indexOf('?');
        return pos > 0 ? baseUrl.substring(0, pos) : baseUrl;
    }

    protected void buildUrl(@NonNull final String resourceString, @Nullable final String explicitServer) throws ServerUrlException {

        String partialResourceString = resourceString;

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

        this.url = partialResourceString;
    }

    public String getUrl() { return this.url; }

    /**
     * Package-private and abstract, so only classes in this package can implement it.
     */
    abstract void send(HttpMethod httpMethod, HttpCallback<T> callback, Map<String, String> headers, RequestBody body);

    RequestLoader<T> dispatcher;
}
