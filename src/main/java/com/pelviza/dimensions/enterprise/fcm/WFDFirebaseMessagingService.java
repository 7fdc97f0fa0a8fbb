/*
 * Handles incoming pushes. Each message is wrapped as a PushMessage and turned into a
 * NotificationPayload by NotificationStore. The payload is then either shown at once or handed to
 * a new thread that runs NotificationImageFetchTask. Token refreshes are only logged. Singletons,
 * workers and wrappers are reached only through protected methods that a subclass can override.
 */
package com.pelviza.dimensions.enterprise.fcm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils;
import com.pelviza.dimensions.enterprise.notification.NotificationImageFetchTask;
import com.pelviza.dimensions.enterprise.payload.NotificationPayload;
import com.pelviza.dimensions.enterprise.util.NotificationStore;

public class WFDFirebaseMessagingService extends FirebaseMessagingService {

    private static final String logTag = "WFDFirebaseMessagingService::";

    /**
     * Starts one new thread per message; nothing joins or keeps track of it.
     */
    protected void startWorker(Context context, NotificationPayload payload) {
        createWorker(context, payload).start();
    }

    protected void handleFallback(Context context, NotificationPayload payload) {
        getNotifier().showPushNotification(context, payload, null);
    }

    protected Thread createWorker(Context context, NotificationPayload payload) {
        Runnable worker = new NotificationImageFetchTask(context, payload, ResourceFactory.Companion.create());
        return new Thread(worker);
    }

    protected NotificationUtils getNotifier() {
        return NotificationUtils.getInstance();
    }

    protected NotificationStore getMessageRouter() {
        return NotificationStore.getInstance();
    }

    protected PushMessage wrapMessage(RemoteMessage remoteMessage) {
        return new RemoteMessageAdapter(remoteMessage);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        PushMessage remoteMessage = wrapMessage(message);

        Logs.debug(logTag + "From senderID: " + remoteMessage.getSender());

        // Check if message contains a data payload.
        NotificationPayload payload = getMessageRouter().getPayload(remoteMessage);

        // A null payload means nothing is shown and no thread is started.
        if (payload != null) {

            String imgGuid = payload.getValue("image-guid");
            String imgUrl = payload.getValue("image-url");
            String remoteAccessToken = payload.getValue("remote-access-token");

            // The worker path needs image-guid, image-url and remote-access-token all present and
            // non-empty. For example, image-url set but remote-access-token missing goes to
            // handleFallback.
            if (imgGuid == null || imgGuid.isEmpty() || remoteAccessToken == null || remoteAccessToken.isEmpty() || imgUrl == null || imgUrl.isEmpty()) {
                handleFallback(this, payload);
            } else {
                startWorker(this, payload);
            }
        }
    }

    /**
     * Called when a new device token is registered with Firebase Messaging.
     *
     * @param refreshedToken The updated token.
     */
    @Override
    public void onNewToken(@NonNull String refreshedToken) {
        // the token itself is not written to the log
        Logs.warn(logTag + "OnNewToken was called.");
    }
}
