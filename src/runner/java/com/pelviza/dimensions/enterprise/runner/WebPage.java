/*
 * Drives the server's form sign-in and sign-out over plain HTTP with OkHttp, so a test can create
 * or end a server session without the page. Both public methods go through send, which builds a
 * client on the shared cookie jar. Cookies the server sets at /login are therefore the ones later
 * requests carry, so signIn must come before anything that needs a live session.
 */
package com.pelviza.dimensions.enterprise.runner;

import com.pelviza.dimensions.enterprise.network.ResourceFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The web page's part of sign-in (the page is not in this project): it signs in to the server's
 * form and signs out again. Its cookies live in the WebView's CookieManager, reached through the
 * app's WebView cookie jar (ResourceFactory.getInstance()), as the page and the app share them.
 */
public final class WebPage {

    private WebPage() {
    }

    private static String send(Request request) throws IOException {
        // A new client is built per call; only the cookie store from ResourceFactory's instance
        // carries state between calls.
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(ResourceFactory.Companion.getInstance().getCookieStore()).build();
        // try-with-resources closes the response, and so releases its connection, even when
        // reading the body throws.
        try (Response response = client.newCall(request).execute()) {
            // The status code is only printed, so a non-2xx reply's body is returned like any
            // other.
            String body = response.body().string();
            System.out.println("web page: " + response.code() + " " + body);
            return body;
        }
    }

    /** Signs in; returns the session's CSRF token, or "" when the server refuses. */
    public static String signIn(String url, String user, String password) throws IOException, JSONException {
        // String.valueOf makes a null password the text "null" instead of passing null on.
        FormBody form = new FormBody.Builder().add("username", user).add("password", String.valueOf(password)).build();
        // The reply must be a JSON object or a JSONException is thrown; optString gives "" when it
        // has no csrf key.
        return new JSONObject(send(new Request.Builder().url(url + "/login").post(form).build())).optString("csrf");
    }

    /** Signs out: the server ends the session, while the WebView keeps its now stale cookies. */
    public static void signOut(String url) throws IOException {
        send(new Request.Builder().url(url + "/authn/json/sessions?_action=logout").post(new FormBody.Builder().build()).build());
    }
}
