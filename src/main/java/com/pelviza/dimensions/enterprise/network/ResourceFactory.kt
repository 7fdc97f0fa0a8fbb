/*
 * Declares what a request factory must expose and chooses which singleton implementation callers
 * get. Callers take a factory from the companion, then create WebSocket, string or input-stream
 * requests from it. Every request reuses that factory's httpClient and cookieStore. Parameter
 * defaults let most callers pass only a context and a URI.
 */
package com.pelviza.dimensions.enterprise.network

import android.content.Context
import com.pelviza.dimensions.enterprise.auth.AuthenticationManager
import com.pelviza.dimensions.enterprise.auth.starter.AuthStarter
import com.pelviza.dimensions.enterprise.auth2.AuthMode
import com.pelviza.dimensions.enterprise.auth2.InputStreamRequest
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException
import com.pelviza.dimensions.enterprise.auth2.StringRequest
import com.pelviza.dimensions.enterprise.auth2.WebSocketResource
import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar
import com.pelviza.dimensions.enterprise.logging.Logger
import com.pelviza.dimensions.enterprise.logging.ServiceLocator
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator
import okhttp3.OkHttpClient
import okhttp3.WebSocketListener

interface ResourceFactory {

    val dispatcher: AuthenticationManager

    val cookieStore: PersistentCookieJar

    val httpClient: OkHttpClient

    @Throws(ServerUrlException::class)
    fun createWebSocketResource(
        uri: String,
        messages: List<String>,
        listener: WebSocketListener,
    explicitServer: String? = null): WebSocketResource

    @Throws(ServerUrlException::class)
    fun createWebResource(
        context: Context,
        uri: String,
        explicitServer: String? = null,
        retryPolicy: AuthMode = AuthMode.NONE): StringRequest

    /**
     * Default arguments are evaluated on each call, so every call picks up whichever logger
     * ServiceLocator returns at that moment.
     */
    fun createSecureHeader(
        logger: Logger = ServiceLocator.getLogger(),
        loggerTag: String = "UKGDimensions"): SecureHeaderGenerator

    /**
     * Builds a new AuthStarter bound to this factory on every call.
     */
    fun getAuthenticator(): AuthStarter = AuthStarter(this)

    @Throws(ServerUrlException::class)
    fun createHttpResource(context: Context, uri: String): InputStreamRequest

    companion object {
        /**
         * Both factories are Kotlin objects, so this method and the three below return the same
         * instance every time. In particular, create() never builds a new factory.
         */
        fun getProductionFactory(): ResourceFactory = ProductionResourceFactory
        fun getWebViewFactory(): ResourceFactory = WebViewResourceFactory

        /** The shared factory: its cookies are the WebView's, so requests run in the web login's session. */
        fun getInstance(): ResourceFactory = getWebViewFactory()

        /** A factory with its own cookie store, for work that runs without the web page. */
        fun create(): ResourceFactory = getProductionFactory()
    }
}
