/*
 * Receives the result of the notification image download. On success or failure it shows the push
 * notification, attaching a decoded image only on success. The cancel and finish callbacks do
 * nothing. The notification always uses the context given at construction, never the context
 * passed to each callback. decodeImage and getNotificationManager are open, so a subclass can
 * replace them.
 */
package com.pelviza.dimensions.enterprise.notification

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelviza.dimensions.enterprise.auth2.HttpCallback
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.payload.NotificationPayload
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils
import java.io.InputStream

open class NotificationImageResponseHandler(
    private val appContext: Context,
    private val msgBean: NotificationPayload)
    : HttpCallback<InputStream> {

    companion object {
        private const val logTag = "NotificationImageFetchHTTPResponseHandler::"
    }

    /**
     * BitmapFactory.decodeStream returns null for data it cannot decode. An unreadable response
     * therefore still produces a notification, just without an image.
     */
    open fun decodeImage(stream: InputStream?): Bitmap? = BitmapFactory.decodeStream(stream)
    open fun getNotificationManager(): NotificationUtils = NotificationUtils.getInstance()

    override fun onSuccess(requestId: Long, response: InputStream?, code: Int, context: Context?, baseUrl: String?) {
        Logs.debug("${logTag}Request was successful: {id:$requestId, code:$code, response:$response}")

        // If decoding or showing throws, the catch makes one more attempt, this time without the
        // image.
        try {
            val bm = decodeImage(response)
            Logs.info("${logTag}Creating push notification with image.")

            getNotificationManager().showPushNotification(appContext, msgBean, bm)
        } catch (e: Exception) {
            Logs.error("${logTag}Error parsing image. Creating push notification without image.", e)
            getNotificationManager().showPushNotification(appContext, msgBean, null)
        }

    }

    override fun onFailure(requestId: Long, response: InputStream?, code: Int, context: Context?, baseUrl: String?) {
        Logs.error("${logTag}Request failed: {id:$requestId, code:$code, response:$response}")
        Logs.info("${logTag}Creating push notification without image.")

        getNotificationManager().showPushNotification(appContext, msgBean, null)
    }

    /**
     * A cancelled request shows no notification.
     */
    override fun onCancel(requestId: Long, response: InputStream?, code: Int, context: Context?, baseUrl: String?) {}

    override fun onFinish(requestId: Long, response: InputStream?, code: Int, context: Context?, baseUrl: String?) {}
}
