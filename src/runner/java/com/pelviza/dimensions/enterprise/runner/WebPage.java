package com.pelviza.dimensions.enterprise.runner;

import android.webkit.CookieManager;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The web page's part of sign-in (the page is not in this project): it signs in to the server's
 * form and keeps the session cookies in the WebView's CookieManager, and signs out again.
 */
public final class WebPage {

    private WebPage() {
    }

    /** Signs in; returns the XSRF-TOKEN cookie, or null when the server refuses. */
    public static String signIn(String url, String user, String password) throws IOException {
        FormBody form = new FormBody.Builder().add("username", user).add("password", String.valueOf(password)).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url + "/login").post(form).build()).execute()) {
            System.out.println("websession: " + response.code() + " " + response.body().string());
            for (String cookie : response.headers("Set-Cookie")) {
                CookieManager.getInstance().setCookie(url, cookie);
            }
            return response.isSuccessful() ? CookieManager.getInstance().getCookie(url).replaceAll(".*XSRF-TOKEN=([^;]*).*", "$1") : null;
        }
    }

    /** Signs out: the server ends the session, while the WebView keeps its now stale cookies. */
    public static void signOut(String url) throws IOException {
        Request request = new Request.Builder().url(url + "/authn/json/sessions?_action=logout")
                .header("Cookie", String.valueOf(CookieManager.getInstance().getCookie(url)))
                .post(new FormBody.Builder().build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            System.out.println("weblogout: " + response.code() + " " + response.body().string());
        }
    }
}
