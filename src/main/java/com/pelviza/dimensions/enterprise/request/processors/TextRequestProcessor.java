/*
 * Runs a single HTTP request on the processor's executor and reports the body to an HttpCallback
 * as a String. load stores the request in fields and queues run. run builds the request and
 * applies headers and the XSRF token, then calls executeRequest and the onRequestExecuted hook.
 * Next it calls onSuccess or onFailure on the worker thread, and finally it posts onFinish or
 * onCancel to the main thread. executeRequest calls onHeadersReceived for every response, which
 * lets subclasses such as RetryRequestProcessor react to each attempt.
 */
package com.pelviza.dimensions.enterprise.request.processors;

import android.content.Context;
import android.os.Looper;

import com.pelviza.dimensions.enterprise.auth2.HttpCallback;
import com.pelviza.dimensions.enterprise.auth2.HttpRequest;
import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar;
import com.pelviza.dimensions.enterprise.request.RequestProcessor;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TextRequestProcessor extends RequestProcessor implements RequestLoader<String> {

    /**
     * An instance field rather than a constant, so a subclass constructor can replace it.
     */
    protected String LOG_TAG = "HttpRequestProcessor::";
    protected Context context;
    protected long requestId;
    protected HttpCallback<String> listener;
    protected HttpRequest.HttpMethod method;
    protected RequestBody body;
    protected boolean success;
    protected int statusCode;
    /**
     * Cleared at the start of run and in the catch, so a failed request reports null text.
     */
    protected String responseText;
    protected String baseUrl;

    public TextRequestProcessor(
            final OkHttpClient client,
            final PersistentCookieJar cookieJar,
            final SecureHeaderGenerator secureHeaderGenerator) {
        super(client, cookieJar, secureHeaderGenerator);
    }

    @Override
    public void load(
            final Context context,
            final long requestId,
            final HttpCallback<String> listener,
            final String requestUrl,
            final HttpRequest.HttpMethod httpMethod,
            @Nullable final Map<String, String> headers,
            @Nullable final RequestBody body) {
        this.context = context;
        this.requestId = requestId;
        this.listener = listener;
        this.url = requestUrl;
        this.method = httpMethod;
        // A null map is replaced with an empty one because applyHeaders removes from it and
        // iterates it; a map that is passed in is changed in place.
        this.headers = (headers != null) ? headers : new HashMap<>();
        this.body = body;
        final String tag = LOG_TAG + Thread.currentThread().getName() + "::";
        Logs.debug(tag + "About to execute request for: " + requestUrl);
        this.executor.execute(this);
    }

    protected Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }

    protected void postResult() {
        this.mainHandler.post(this::notifyListener);
    }

    protected void notifyListener() {
        if (this.success)
            this.listener.onFinish(this.requestId, this.responseText, this.statusCode, this.context, this.baseUrl);
        else
            this.listener.onCancel(this.requestId, this.responseText, this.statusCode, this.context, this.baseUrl);
    }

    protected void executeRequest(final Request request) throws IOException {
        Response response = getClient().newCall(request).execute();
        // string() reads the whole body into memory and closes it, so the body cannot be read
        // again.
        this.responseText = response.body().string();
        this.statusCode = response.code();
        this.success = response.isSuccessful();
        HttpUrl httpUrl = response.request().url();
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(httpUrl.scheme()).host(httpUrl.host()).port(httpUrl.port());
        this.baseUrl = builder.build().toString();
        // Called last, so subclasses see the statusCode, success and responseText of this
        // response.
        onHeadersReceived(response.headers());
    }

    // Hook for subclasses, called after the request has been executed.
    protected void onRequestExecuted(final Request request) throws IOException {
    }

    // Hook for subclasses, called with the headers of every response.
    protected void onHeadersReceived(final Headers headers) {
    }

    @Override
    public void run() {
        final String tag = LOG_TAG + Thread.currentThread().getName() + "::";
        Thread mainThread = getMainThread();
        if (mainThread == Thread.currentThread())
            Logs.error(tag + "Currently executing on main (UI) thread");

        Logs.debug(tag + "Executing request for: " + this.url);
        this.responseText = null;
        try {
            Request.Builder builder = null;
            // A method other than these four leaves builder null; the NullPointerException this
            // causes in applyHeaders is caught below and reported as a failure.
            if (this.method.equals(HttpRequest.HttpMethod.GET))
                builder = new Request.Builder().url(this.url);
            else if (this.method.equals(HttpRequest.HttpMethod.POST))
                builder = new Request.Builder().url(this.url).post(this.body);
            else if (this.method.equals(HttpRequest.HttpMethod.PUT))
                builder = new Request.Builder().url(this.url).put(this.body);
            else if (this.method.equals(HttpRequest.HttpMethod.DELETE))
                builder = new Request.Builder().url(this.url).delete();

            applyHeaders(builder, true);
            Request request = builder.build();
            executeRequest(request);
            // Runs before the listener is told, so a subclass that re-executes the request changes
            // what onSuccess or onFailure receives.
            onRequestExecuted(request);
            if (this.success)
                listener.onSuccess(requestId, this.responseText, this.statusCode, this.context, this.baseUrl);
            else
                listener.onFailure(requestId, this.responseText, this.statusCode, this.context, this.baseUrl);
        } catch (Exception exception) {
            // Also reached when onSuccess itself throws, in which case onFailure follows for the
            // same request.
            this.responseText = null;
            this.success = false;
            Logs.error(tag + "Error processing request for URI: " + this.url, exception);
            listener.onFailure(requestId, this.responseText, this.statusCode, this.context, this.baseUrl);
        }
        // Always reached, so notifyListener runs on the main thread once per run, after the
        // worker-thread callback.
        postResult();
    }
}
