/*
 * Loads a URL and hands the raw response body, as an InputStream, to an HttpCallback. load stores
 * the request in fields and queues run on the executor. run builds the request from the method,
 * applies headers and the XSRF token, executes it synchronously and calls onSuccess or onFailure
 * on the worker thread. postResult then repeats the outcome on the main thread as onFinish or
 * onCancel, so each load produces two callbacks.
 */
package com.pelviza.dimensions.enterprise.request.processors;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.auth2.HttpCallback;
import com.pelviza.dimensions.enterprise.auth2.HttpRequest;
import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar;
import com.pelviza.dimensions.enterprise.request.RequestProcessor;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageRequestProcessor extends RequestProcessor implements RequestLoader<InputStream> {

    private static final String LOG_TAG = "HttpImageProcessor::";

    private Context context;
    private long requestId;
    private HttpCallback<InputStream> listener;
    private HttpRequest.HttpMethod method;
    private RequestBody body;
    /**
     * Outcome fields, written on the worker thread by executeRequest or the catch block and read
     * again on the main thread by notifyListener.
     */
    boolean success;
    InputStream stream;
    int statusCode;
    String baseUrl;

    public ImageRequestProcessor(
            @NonNull final OkHttpClient client,
            @NonNull final PersistentCookieJar cookieJar,
            @NonNull final SecureHeaderGenerator secureHeaderGenerator) {
        super(client, cookieJar, secureHeaderGenerator);
    }

    @Override
    public void load(
            final Context context,
            final long requestId,
            final HttpCallback<InputStream> listener,
            final String requestUrl,
            final HttpRequest.HttpMethod httpMethod,
            final Map<String, String> headers,
            final RequestBody body) {
        this.context = context;
        this.requestId = requestId;
        this.listener = listener;
        this.url = requestUrl;
        this.method = httpMethod;
        // A null map is replaced with an empty one because applyHeaders writes to and iterates
        // this map; a non-null map is used as given and is changed there.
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
            this.listener.onFinish(this.requestId, this.stream, this.statusCode, this.context, this.baseUrl);
        else
            this.listener.onCancel(this.requestId, this.stream, this.statusCode, this.context, this.baseUrl);
    }

    /**
     * The body is neither read nor closed here, and the same stream object reaches both listener
     * callbacks.
     */
    protected void executeRequest(final Request request) throws IOException {
        Response response = getClient().newCall(request).execute();
        ResponseBody responseBody = response.body();
        this.stream = (responseBody != null) ? responseBody.byteStream() : null;
        this.statusCode = response.code();
        this.success = response.isSuccessful();

        HttpUrl httpUrl = response.request().url();
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(httpUrl.scheme()).host(httpUrl.host()).port(httpUrl.port());
        this.baseUrl = builder.build().toString();
    }

    @Override
    public void run() {
        final String tag = LOG_TAG + Thread.currentThread().getName() + "::";
        Thread mainThread = getMainThread();
        // This is only logged; the request still runs if run is called directly on the main
        // thread.
        if (mainThread == Thread.currentThread())
            Logs.error(tag + "Currently executing on main (UI) thread");

        Logs.debug(tag + "Executing request for: " + this.url);
        this.stream = null;
        try {
            // A method other than these four leaves builder null, so applyHeaders throws and the
            // catch reports onFailure.
            Request.Builder builder = null;
            if (this.method.equals(HttpRequest.HttpMethod.GET))
                builder = new Request.Builder().url(this.url);
            else if (this.method.equals(HttpRequest.HttpMethod.POST))
                builder = new Request.Builder().url(this.url).post(this.body);
            else if (this.method.equals(HttpRequest.HttpMethod.PUT))
                builder = new Request.Builder().url(this.url).put(this.body);
            else if (this.method.equals(HttpRequest.HttpMethod.DELETE))
                builder = new Request.Builder().url(this.url).delete();

            applyHeaders(builder, true);
            executeRequest(builder.build());

            if (this.success)
                listener.onSuccess(requestId, this.stream, this.statusCode, this.context, this.baseUrl);
            else
                listener.onFailure(requestId, this.stream, this.statusCode, this.context, this.baseUrl);
        } catch (Exception exception) {
            // Any exception ends up here, including one thrown by the listener's own onSuccess.
            // statusCode and baseUrl keep whatever the last executeRequest set, or their earlier
            // values.
            this.stream = null;
            this.success = false;
            Logs.error(tag + "Error processing request for URI: " + this.url, exception);
            listener.onFailure(requestId, this.stream, this.statusCode, this.context, this.baseUrl);
        }
        // Reached whether or not the request failed; it queues notifyListener on the main looper.
        postResult();
    }
}
