/*
 * Builds and posts the app's notifications through one eagerly created shared instance: plain
 * local messages, push notifications, and a tap-to-open prompt with a fixed ID. Push notifications
 * may also carry an image, a navigation target and action buttons. Each show method sets up a
 * NotificationCompat builder with the same icon, color, light pattern, big-text style and
 * auto-cancel, adds a tap PendingIntent, and passes it to postNotification. Notification IDs and
 * navigation request codes come from counters kept by the database manager. A push notification
 * takes its channel from the stored event for its thread ID, creating or updating that channel
 * first on API 26 and later, or falls back to the default channel.
 */
package com.pelviza.dimensions.enterprise.notification.action;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.adp.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.notification.event.EventActionProvider;
import com.pelviza.dimensions.enterprise.notification.event.EventActionReceiver;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.payload.NotificationPayload;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {

    private static final NotificationUtils INSTANCE = new NotificationUtils();

    private static final String TAG = "NotificationUtils::";

    public static final int NO_FLAGS = 0;
    public static final int DEFAULT_PRIORITY = NotificationCompat.PRIORITY_DEFAULT;

    private NotificationUtils() { }

    public static NotificationUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Delegates to a counter held by the database manager; distinct values keep new notifications
     * from replacing earlier ones.
     */
    private int nextNotificationId() {
        return getSessionManager().nextNotificationId();
    }

    public void showLocalNotification(Context context, String title, String text, boolean tapToOpen) {
        Logs.info(TAG + "Creating local notification");

        NotificationCompat.Builder builder = createBuilder(context, getDefaultChannelId());

        // Configure the standard notification attributes
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setColor(getNotificationColor());
        // Lights stay on for 500 ms and off for 1000 ms; on API 26 and later the channel's light
        // settings apply instead.
        builder.setLights(getLightColor(), 500, 1000);
        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setPriority(DEFAULT_PRIORITY);
        builder.setAutoCancel(true);

        // Set the "Launch the app" tap action if applicable
        if (tapToOpen) {
            Logs.debug(TAG + "Launch the app on tap");
            builder.setContentIntent(getLaunchPendingIntent(context));
        } else {
            Logs.debug(TAG + "No tap action, just dismiss notification");
            // The empty Intent with request code 0 gives the tap a PendingIntent with no launch
            // target, while auto-cancel removes the notification when tapped.
            builder.setContentIntent(PendingIntent.getActivity(context, NO_FLAGS, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        }

        // Stops the system from adding its own suggested actions, such as smart replies, to the
        // notification.
        builder.setAllowSystemGeneratedContextualActions(false);

        Logs.info(TAG + "Displaying local notification");
        postNotification(context, nextNotificationId(), builder);
    }

    @TargetApi(Build.VERSION_CODES.O) // NOSONAR: we check at runtime if this method should even be called, however java will still complain
    protected void createNotificationChannel(Context context, String channelId, String channelName) {
        // This function should only be run on API 26+
        if (getSdkVersion() >= Build.VERSION_CODES.O) {
            Logs.info(TAG + "Creating/Updating notification channel. Channel ID: " + channelId + ", Channel Name: " + channelName);

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(getLightColor());

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Creating a channel whose ID already exists updates its name, so calling this on
            // every push keeps the display name current without duplicate channels.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void showPushNotification(Context context, NotificationPayload payload, @Nullable Bitmap image) {
        Logs.info(TAG + "Creating push notification");

        String navigationEvent = payload.getValue("thread-id");
        // With no thread-id an empty Event is used; otherwise the event stored for that thread ID
        // is looked up. Its category, mobile group and actions decide the channel, tap target and
        // buttons below.
        Event eventDetails = (navigationEvent == null ? new Event() : getSessionManager().getNotificationEvent(navigationEvent));
        String categoryId = eventDetails.getCategoryName();
        String categoryName = eventDetails.getCategoryDisplayName();

        // A channel needs both the category ID and its display name; if either is missing, the
        // notification goes to the default channel, which is not created here.
        if (categoryId == null || categoryName == null) {
            categoryId = getDefaultChannelId();
        } else {
            createNotificationChannel(context, categoryId, categoryName);
        }

        Logs.debug(TAG + "Notification category ID = " + categoryId);

        // The ID is taken before building because the action buttons are generated with it, so
        // they get the same ID that postNotification posts under.
        int notificationId = nextNotificationId();
        Logs.debug(TAG + "Push notification ID = " + notificationId);

        NotificationCompat.Builder builder = createBuilder(context, categoryId);

        // Configure the standard notification attributes
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setColor(getNotificationColor());
        builder.setLights(getLightColor(), 500, 1000);
        builder.setContentTitle(payload.getTitle());
        builder.setTicker(payload.getTitle());
        builder.setContentText(payload.getBody());
        builder.setPriority(DEFAULT_PRIORITY);
        builder.setAutoCancel(true);

        // Display the notification as a big text block or as an image
        if (image == null) {
            Logs.debug(TAG + "Adding big text style to notification");
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(payload.getBody()));
        } else {
            Logs.debug(TAG + "Adding image style to notification");
            builder.setLargeIcon(image);
            // bigLargeIcon(null) hides the large icon when the notification is expanded, so the
            // image shows once as the big picture rather than twice.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon(null).bigPicture(image));
        }

        // Set the general "Launch the app" tap action if applicable, along with the navigation event action
        if (eventDetails.getMobileGroup() == null) {
            builder.setContentIntent(getLaunchPendingIntent(context));
        } else {
            JSONObject notificationPayload;
            try {
                notificationPayload = buildPayloadJson(payload);
            } catch (Exception e) {
                notificationPayload = new JSONObject();
            }

            builder.setContentIntent(createNavigationIntent(context, eventDetails.getMobileGroup(), notificationPayload));
        }

        // Configure all of eventDetails particular notification actions
        if (eventDetails.hasActions()) {
            Logs.info(TAG + "Adding action buttons");

            List<NotificationCompat.Action> actions = getActionBuilder().generateNotificationActions(context, notificationId, eventDetails, payload);
            Logs.debug(TAG + "Notification action count = " + actions.size());

            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        builder.setAllowSystemGeneratedContextualActions(false);

        Logs.info(TAG + "Displaying push notification");
        postNotification(context, notificationId, builder);
    }

    public void showTapToOpenNotification(Context context, @Nullable String deepLink) {
        Logs.info(TAG + "Creating tap to open notification");

        String title = context.getResources().getString(R.string.app_name);
        String text = context.getResources().getString(R.string.notification_tap_to_open);

        NotificationCompat.Builder builder = createBuilder(context, getDefaultChannelId());

        // Configure the standard notification attributes
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setColor(getNotificationColor());
        builder.setLights(getLightColor(), 500, 1000);
        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setPriority(DEFAULT_PRIORITY);
        builder.setAutoCancel(true);

        // Set the "deeplinking" tap action
        Logs.debug(TAG + "Launch the app on tap");
        // A null deep link falls back to "launch", the same destination getLaunchPendingIntent
        // uses.
        builder.setContentIntent(getDeepLinkPendingIntent(context, (deepLink == null ? "launch" : deepLink)));

        builder.setAllowSystemGeneratedContextualActions(false);

        Logs.info(TAG + "Displaying local notification");
        // NO_FLAGS also serves as notification ID 0, so a new tap-to-open notification replaces
        // any earlier one posted with ID 0 instead of adding another.
        postNotification(context, NO_FLAGS, builder);
    }

    public void cancelNotification(Context context, int notificationId) {
        getNotificationManager(context).cancel(notificationId);
    }

    protected void postNotification(Context context, int notificationId, NotificationCompat.Builder builder) {
        NotificationManagerCompat notificationManager = getNotificationManager(context);
        // The builder is built only here, so every setting must be applied before postNotification
        // is called.
        notificationManager.notify(notificationId, builder.build());
    }

    protected PendingIntent getLaunchPendingIntent(Context context) {
        return getDeepLinkPendingIntent(context, "launch");
    }

    /**
     * For destination "launch", the data URI is the app scheme from resources followed by
     * "://launch". With request code 0 and no update flag, an existing PendingIntent with the same
     * URI is reused; a different destination changes the data and so gives a separate one.
     */
    protected PendingIntent getDeepLinkPendingIntent(Context context, String destination) {
        String appScheme = context.getResources().getString(R.string.app_scheme);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appScheme + "://" + destination)); // NOSONAR

        return PendingIntent.getActivity(context, NO_FLAGS, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    protected DatabaseManager getSessionManager() {
        return DatabaseManager.getInstance();
    }

    protected String getDefaultChannelId() {
        // Reads the ID from the application's resources, not from a caller's context.
        return WFDimensions.getInstance().getResources().getString(R.string.default_notification_channel_id);
    }

    protected EventActionProvider getActionBuilder() {
        return new EventActionProvider();
    }

    protected int getNotificationColor() {
        return ContextCompat.getColor(WFDimensions.getInstance(), R.color.colorNotification);
    }

    protected NotificationCompat.Builder createBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }

    protected int getLightColor() {
        return ContextCompat.getColor(WFDimensions.getInstance(), R.color.colorNotificationLight);
    }

    protected NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    /**
     * Copies six fields from the push payload; org.json's put removes the key when the value is
     * null, so missing fields are left out rather than stored as null. urlparams must hold JSON
     * object text: it is parsed into a nested object, or an empty one when absent. Invalid text
     * throws JSONException, which showPushNotification answers with an empty payload.
     */
    protected JSONObject buildPayloadJson(NotificationPayload payload) throws JSONException {
        JSONObject notificationPayload = new JSONObject();

        notificationPayload.put("uuid", payload.getValue("uuid"));
        notificationPayload.put("personid", payload.getValue("personid"));
        notificationPayload.put("username", payload.getValue("username"));
        notificationPayload.put("tenantid", payload.getValue("tenantid"));
        notificationPayload.put("event", payload.getValue("event"));
        notificationPayload.put("urlparams", payload.getValue("urlparams") == null ? new JSONObject() : new JSONObject(payload.getValue("urlparams")));

        return notificationPayload;
    }

    protected PendingIntent createNavigationIntent(Context context, String mobileGroup, JSONObject notificationPayload) {
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.NOTIFICATION_NAV");

        // Android ignores extras when it matches PendingIntents, so with a fixed request code
        // every notification with this action and receiver would share one PendingIntent. The
        // database counter gives each notification its own, and FLAG_CANCEL_CURRENT replaces any
        // earlier match.
        int requestCode = getSessionManager().nextPendingIntentId();
        JSONObject navInfo = new JSONObject();
        try {
            navInfo.put("mobileGroup", mobileGroup);
            // payloadParams is the same key NotificationActionTask reads its tenantid and personid
            // from in the ACTION_PAYLOAD extra.
            navInfo.put("payloadParams", notificationPayload);
        } catch (Exception e) {
            // If either put fails, the broadcast still goes out, with an empty JSON object as its
            // payload.
            navInfo = new JSONObject();
        }
        intent.putExtra("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD", navInfo.toString());

        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected int getSdkVersion() {
        // Wrapping the version lets an override replace the API check in
        // createNotificationChannel.
        return Build.VERSION.SDK_INT;
    }
}
