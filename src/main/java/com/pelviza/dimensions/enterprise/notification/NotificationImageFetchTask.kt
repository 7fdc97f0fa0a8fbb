/*
 * Downloads the image named in a push payload, then shows the notification with or without that
 * image. run() reads the URL and GUID from the payload and builds an input-stream request through
 * the given factory. It hands the download to NotificationImageResponseHandler, which shows the
 * notification when the request completes. If building or starting the request throws, run() shows
 * the notification itself without an image, so an exception here never drops the notification.
 */
package com.pelviza.dimensions.enterprise.notification

import android.content.Context
import android.os.Process
import com.pelviza.dimensions.enterprise.WFDimensions
import com.pelviza.dimensions.enterprise.auth2.InputStreamRequest
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.payload.NotificationPayload
import com.pelviza.dimensions.enterprise.network.ResourceFactory
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils

/**
 *
 * @param context The Context
 * @param msgBean The message object which this class builds a notification for
 */
open class NotificationImageFetchTask(private val context: Context,
                                      private val msgBean: NotificationPayload,
                                      private val sessionFactory: ResourceFactory) : Runnable {

    companion object {
        private const val logTag = "NotificationImageFetchTask::"
    }

    /**
     * Appends the payload's image-guid as a guid query parameter; for example, image-url /img with
     * guid g1 gives /img?guid=g1. The method is open, so a subclass can supply its own request.
     */
    @Throws(ServerUrlException::class)
    open fun buildRequest(imageUrl: String?): InputStreamRequest = sessionFactory.createHttpResource(WFDimensions.getInstance(), "$imageUrl?guid=${msgBean.getValue("image-guid")}")

    open fun getNotificationManager(): NotificationUtils = NotificationUtils.getInstance()

    override fun run() {
        // Lowers the priority of whichever thread calls run(), so the task belongs on a worker
        // thread rather than the main thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

        try {
            val imageUrl = msgBean.getValue("image-url")

            Logs.debug("${logTag}Attempting to download the image from: url = $imageUrl")

            val request = buildRequest(imageUrl)
            val headers = HashMap<String, String>()
            // A fresh header map is built on every run and holds only this payload value.
            headers["remote-access-token"] = msgBean.getValue("remote-access-token")
            request.download(NotificationImageResponseHandler(context, msgBean), headers)
        } catch(e: ServerUrlException) {
            Logs.error("${logTag}Failed to to download the image.", e)
            // Both catch blocks end the same way: the notification is still shown, only without an
            // image.
            getNotificationManager().showPushNotification(context, msgBean, null)
        } catch (e: Exception) {
            Logs.error("${logTag}Unexpected exception: ", e)
            getNotificationManager().showPushNotification(context, msgBean, null)
        }
    }

}
