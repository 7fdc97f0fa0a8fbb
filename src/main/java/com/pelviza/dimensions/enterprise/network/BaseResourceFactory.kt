/*
 * Builds the WebSocket, string and input-stream requests the app sends, all over the HTTP client
 * and cookie jar that a subclass supplies. A subclass provides only storage, cookieStore,
 * httpClient and dispatcher. The creation methods are final, so every factory wires its requests
 * the same way. Each request gets its own processor and a fresh SecureHeaderGenerator built from
 * storage and the cookie store, using the logger and tag that the interface defaults supply.
 */
package com.pelviza.dimensions.enterprise.network

import android.content.Context
import com.pelviza.dimensions.enterprise.auth2.AuthMode
import com.pelviza.dimensions.enterprise.auth2.InputStreamRequest
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException
import com.pelviza.dimensions.enterprise.auth2.StringRequest
import com.pelviza.dimensions.enterprise.auth2.WebSocketResource
import com.pelviza.dimensions.enterprise.request.processors.ImageRequestProcessor
import com.pelviza.dimensions.enterprise.websocket.WebSocketRequestProcessor
import com.pelviza.dimensions.enterprise.punch.session.SessionStore
import com.pelviza.dimensions.enterprise.logging.Logger
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator
import okhttp3.WebSocketListener

abstract class BaseResourceFactory : ResourceFactory {

    @Throws(ServerUrlException::class)
    final override fun createWebSocketResource(
        uri: String,
        messages: List<String>,
        listener: WebSocketListener,
        explicitServer: String?) =
            WebSocketResource(
                    uri,
                    WebSocketRequestProcessor(httpClient, cookieStore, createSecureHeader()),
                    messages,
                    listener,
                    explicitServer)

    /**
     * The caller's AuthMode picks the request loader, so retry behaviour comes from the mode
     * passed in. The interface default is AuthMode.NONE.
     */
    @Throws(ServerUrlException::class)
    final override fun createWebResource(
        context: Context,
        uri: String,
        explicitServer: String?,
        retryPolicy: AuthMode) =
            StringRequest(
                    context,
                    uri,
                    retryPolicy.createRequestLoader(httpClient, cookieStore, createSecureHeader()),
                    explicitServer)

    /**
     * Session data that every SecureHeaderGenerator made here reads. Each subclass binds it to its
     * own store.
     */
    abstract val storage: SessionStore

    final override fun createSecureHeader(logger: Logger, loggerTag: String) =
        SecureHeaderGenerator(storage, cookieStore, logger, loggerTag)

    @Throws(ServerUrlException::class)
    final override fun createHttpResource(context: Context, uri: String) =
            InputStreamRequest(context, uri, ImageRequestProcessor(httpClient, cookieStore, createSecureHeader()))
}
