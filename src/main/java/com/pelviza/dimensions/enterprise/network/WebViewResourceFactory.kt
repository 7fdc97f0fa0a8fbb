/*
 * Supplies the singleton factory whose cookie jar reads and writes Android's WebView
 * CookieManager, so its HTTP and WebSocket requests carry the same cookies as pages loaded in a
 * WebView. Session header data still comes from the app database.
 */
package com.pelviza.dimensions.enterprise.network

import android.webkit.CookieManager
import com.pelviza.dimensions.enterprise.auth.AuthenticationManager
import com.pelviza.dimensions.enterprise.auth2.LoggingInterceptor
import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar
import com.pelviza.dimensions.enterprise.cookies.WebKitCookieStore
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.punch.session.SecureHeader
import com.pelviza.dimensions.enterprise.punch.session.SessionStore
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object WebViewResourceFactory: BaseResourceFactory() {

    override val storage: SessionStore =
            SecureHeader(DatabaseManager.getInstance())

    override val cookieStore: PersistentCookieJar =
            WebKitCookieStore(CookieManager.getInstance())

    /**
     * This must stay below cookieStore, because property initialisers run in order and the builder
     * needs the jar already set.
     */
    override val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS)
            .addNetworkInterceptor(LoggingInterceptor())
            .cookieJar(cookieStore)
            .build()

    override val dispatcher: AuthenticationManager = AuthenticationManager(this)
}
