/*
 * Base for the request processors. It holds the shared OkHttpClient, cookie jar and header
 * generator, plus a single-thread executor and a main-looper Handler that subclasses use to run
 * work off the main thread and to deliver results back to it. Subclasses set url and headers, then
 * call applyHeaders on a Request.Builder before executing it. applyHeaders adds the User-Agent,
 * the stored MobileApp value, the XSRF token taken from the cookies and the caller's headers.
 */
package com.pelviza.dimensions.enterprise.request;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar;
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class RequestProcessor implements Runnable {

    public static final String XSRF_TOKEN_COOKIE = "XSRF-TOKEN";
    public static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String MOBILE_APP_HEADER = "MobileApp";

    protected String url;
    protected Map<String, String> headers;
    /**
     * Tasks given to this executor run one after another on a single thread, so runs queued
     * through one processor never overlap.
     */
    protected Executor executor = Executors.newSingleThreadExecutor();
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final OkHttpClient client;
    @NonNull
    private final PersistentCookieJar cookieJar;
    @NonNull
    private final SecureHeaderGenerator secureHeaderGenerator;

    public RequestProcessor(
            @NonNull final OkHttpClient client,
            @NonNull final PersistentCookieJar cookieJar,
            @NonNull final SecureHeaderGenerator secureHeaderGenerator) {
        this.client = client;
        this.cookieJar = cookieJar;
        this.secureHeaderGenerator = secureHeaderGenerator;
    }

    // Copies the XSRF token cookie stored for the request URL into the request headers.
    private void copyXsrfToken() throws IOException {
        // The break means only the first cookie named XSRF-TOKEN is used; if there is none, the
        // headers map is left unchanged.
        List<Cookie> cookies = getCookieJar().loadForRequest(HttpUrl.parse(url));
        for (Cookie cookie : cookies) {
            if (cookie.name().equals(XSRF_TOKEN_COOKIE)) {
                this.headers.put(XSRF_TOKEN_HEADER, cookie.value());
                break;
            }
        }
    }

    /**
     * The order matters: the XSRF copy must happen before the loop so the token is in the map the
     * loop walks. addHeader appends rather than replaces, so a map entry named MobileApp is sent
     * alongside the stored one. The map itself is changed: it loses User-Agent and may gain
     * X-XSRF-TOKEN.
     */
    protected void applyHeaders(final Request.Builder builder, final boolean handleXsrf) throws IOException {
        builder.addHeader(USER_AGENT_HEADER, getAgentName() + " " + getAppVersion());
        String mobileToken = getSecureHeaderGenerator().readStoredValue();
        if (!mobileToken.isEmpty())
            builder.addHeader(MOBILE_APP_HEADER, mobileToken);
        if (handleXsrf)
            copyXsrfToken();
        // The User-Agent is always set above, so a caller-supplied one is dropped.
        headers.remove(USER_AGENT_HEADER);
        for (String headerName : headers.keySet())
            builder.addHeader(headerName, headers.get(headerName));
    }

    protected PersistentCookieJar getCookieJar() {
        return this.cookieJar;
    }

    protected OkHttpClient getClient() {
        return this.client;
    }

    protected String getAgentName() {
        return "okhttp/4.9.0";
    }

    protected String getAppVersion() {
        return WFDimensions.getUserAgent();
    }

    protected SecureHeaderGenerator getSecureHeaderGenerator() {
        return this.secureHeaderGenerator;
    }

}
