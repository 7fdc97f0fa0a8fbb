/*
 * Wraps each call through the OkHttp chain. It logs the method, url, connection and header names
 * before the call, then the protocol, status, message and header names after it. The response is
 * returned as received.
 */
package com.pelviza.dimensions.enterprise.auth2;

import java.io.IOException;

import com.pelviza.dimensions.enterprise.logging.Logs;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Can be plugged into the OkHttpClient to log all network actions
 */
public class LoggingInterceptor implements Interceptor {

    private static final String logTag = "LoggingInterceptor::";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();

        String method = request.method();
        // only header names are logged, as header values may carry credentials
        String headers = request.headers().names().toString();

        long t1 = System.nanoTime();
        // In an application interceptor chain.connection() is null, and then "null" is logged.
        Logs.debug(logTag + "Sending request " + method + " " + request.url() + " on " + chain.connection()
                + "\nHeaders (" + request.headers().size() + "):\n" + headers);

        Response response = chain.proceed(request);

        String protocol = response.protocol().toString();
        int code = response.code();
        String message = response.message();
        long t2 = System.nanoTime();

        // Elapsed nanoseconds divided by 1e6 give milliseconds, e.g. 12,500,000 ns is logged as
        // 12.5ms.
        Logs.debug(logTag + "Received response for " + response.request().url() + " in " + (t2 - t1) / 1e6d
                + "ms\n" + protocol + " " + code + " " + message + "\nHeaders:\n" + response.headers().names());

        return response;
    }
}
