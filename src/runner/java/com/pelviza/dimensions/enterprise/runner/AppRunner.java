/*
 * Drives the whole app inside one Robolectric test. start() boots the process, WorkManager and
 * MainActivity. run() then reads the script file, replaces $NAMES with values recorded by earlier
 * commands, and sends each line to command(). After every command, settle() advances the main
 * looper in 20 ms slices, hands results from for-result activities and permission requests back to
 * MainActivity through activities(), runs queued job work and prints new notifications. The fields
 * carry state from one command to the next, so scripts must set things before later lines read
 * them, for example server before register.
 */
package com.pelviza.dimensions.enterprise.runner;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.work.WorkInfo;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.google.firebase.messaging.RemoteMessage;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.fcm.WFDFirebaseMessagingService;
import com.pelviza.dimensions.enterprise.logging.SecureCipher;
import com.pelviza.dimensions.enterprise.logging.ServiceLocator;
import com.pelviza.dimensions.enterprise.server.StandInServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app under Robolectric as Android would, opens MainActivity with
 * Cordova, then plays the script named by the "script" system property, one command a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobScheduler.class)
public class AppRunner {

    /**
     * Holds the last Notification object seen for each id. tap looks notifications up here, so an
     * id must already have been printed before it can be tapped.
     */
    private final java.util.Map<Integer, Notification> posted = new java.util.HashMap<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaWebView webView;
    /**
     * The app's open permission request, taken by activities() and cleared once permission answers
     * it; null while none is open.
     */
    private ShadowActivity.IntentForResult permissionRequest;
    private ShadowActivity.IntentForResult resultRequest;
    /**
     * The activity started for a result, or null between such activities; activities() delivers
     * its result once it is finishing.
     */
    private ActivityController<? extends Activity> resultActivity;
    /** Values set by commands ($SERVER, $CLIENT_ID...), substituted into later lines. */
    private final Map<String, String> vars = new HashMap<>();
    /**
     * Keyed by the URL that start() returned, which is the first word that register, image, refuse
     * and the other server commands take.
     */
    private final Map<String, StandInServer> servers = new HashMap<>();

    @Test
    public void run() throws Exception {
        start();
        String script = System.getProperty("script");
        List<String> lines = Files.readAllLines(Paths.get(script));
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are script comments and are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Substitution runs before splitting, so a value containing spaces becomes several
            // words.
            line = substitute(line);
            System.out.println("> " + line);
            String[] words = line.split("\\s+");
            if (words[0].equals("plugin")) {
                // A plugin line is split into at most four words so its JSON arguments keep their
                // spaces. For example, "plugin Foo bar [1, 2]" gives Foo, bar and "[1, 2]".
                words = line.split("\\s+", 4);
            }
            command(words);
            // Half a second of settling after every command lets its asynchronous effects and
            // printouts appear before the next line runs.
            settle(500);
        }
    }

    /** Starts the process the way Android does: providers, then the launcher activity. */
    private void start() throws Exception {
        // Routes Android log output to standard output so the app's logging is interleaved with
        // the runner's own lines.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The lifecycle provider is set up first, because it initialises the process lifecycle
        // owner that the app observes, as on a real process start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "com.adp.dimensions.enterprise.lifecycle-process");
        WFDimensions app = WFDimensions.getInstance();
        // The app runs in its main process, which WorkManager's in-process scheduler asks for.
        DeviceWork.start(app);
        System.out.println("started: " + app.getClass().getSimpleName()
                + " (DEVICE_ROOTED=" + DatabaseManager.getInstance().getStringOrEmpty("DEVICE_ROOTED") + ")");
        // The device has Google Play services.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registering a package with just that name is enough for the app's package lookup to find
        // it.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // setup() runs create, start, post-create and resume, so the launch URL is already loaded
        // when the web view is read below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // appView is a protected field of CordovaActivity, and the runner is not a subclass, so it
        // is read by reflection.
        Field appView = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        System.out.println("started: MainActivity, page " + webView.getUrl());
        // Prints each registered feature name with the class that getPlugin returns for it; these
        // are the names plugin lines use.
        for (PluginEntry entry : webView.getPluginManager().getPluginEntries()) {
            CordovaPlugin plugin = webView.getPluginManager().getPlugin(entry.service);
            System.out.println("plugin: " + entry.service + " -> " + plugin.getClass().getName());
        }
        settle(500);
    }

    private void command(String[] words) throws Exception {
        // Dispatches on the first word. A command missing a required word throws
        // ArrayIndexOutOfBoundsException, which ends run().
        switch (words[0]) {
            case "plugin":
                // Without a fourth word the action receives an empty JSON array as its arguments.
                plugin(words[1], words[2], words.length > 3 ? words[3] : "[]");
                break;
            case "reboot":
                // The device restarts: its uptime starts again, then the app's process starts.
                ShadowPausedSystemClock.reset();
                // onCreate runs again on the existing application object in the same JVM, so
                // static fields keep their values across the reboot.
                WFDimensions.getInstance().onCreate();
                System.out.println("rebooted: uptime " + SystemClock.elapsedRealtime() + " ms");
                break;
            case "restrictions":
                // The device-management console pushes a managed configuration.
                RestrictionsManager restrictions = (RestrictionsManager) app().getSystemService(Context.RESTRICTIONS_SERVICE);
                // With no JSON the restrictions become an empty bundle. Only booleans, ints and
                // strings keep a usable type; see bundle().
                shadowOf(restrictions).setApplicationRestrictions(bundle(new JSONObject(words.length > 1 ? line(words, 1) : "{}")));
                // The broadcast tells registered receivers to read again the restrictions just
                // set.
                app().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
                break;
            case "background":
                // pause then stop, as when another app covers this one. The extra second of
                // settling, on top of the 500 ms after every command, gives the app's stop
                // handling time to run.
                controller.pause().stop();
                settle(1000);
                break;
            case "foreground":
                // start then resume, the reverse of background.
                controller.start().resume();
                break;
            case "broadcast":
                // Another app sends an intent.
                Intent intent = new Intent(words[1]);
                if (words.length > 2) {
                    // Optional JSON after the action becomes the intent's extras, converted as in
                    // bundle().
                    intent.putExtras(bundle(new JSONObject(line(words, 2))));
                }
                app().sendBroadcast(intent);
                break;
            case "dialog":
                // The user types into the shown dialog and presses a button: dialog <text|-> positive|negative
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                // A "-" leaves the input untouched, for dialogs without a field. Otherwise the
                // first EditText found depth-first in the window gets the text.
                if (!words[1].equals("-")) {
                    editText(dialog.getWindow().getDecorView()).setText(words[1]);
                }
                dialog.getButton(words[2].equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                System.out.println("dialog: " + (dialog.isShowing() ? "still shown" : "closed") + ", toast: " + ShadowToast.getTextOfLatestToast());
                break;
            case "tracefile":
                // Reads the trace file back with the app's own cipher: tracefile <pass code>
                List<String> trace = Files.readAllLines(Paths.get(ServiceLocator.getLogger().getTracePath()));
                SecureCipher cipher = new SecureCipher(words[1], SecureCipher.decodeBase64(trace.get(0)));
                List<String> decrypted = new java.util.ArrayList<>();
                try {
                    for (String encrypted : trace.subList(1, trace.size())) {
                        decrypted.add("trace: " + cipher.decrypt(encrypted).trim());
                    }
                } catch (java.security.GeneralSecurityException e) {
                    // A wrong pass code replaces all output with one line naming the exception, so
                    // entries decrypted before the failure are not printed and the run goes on.
                    decrypted = List.of("trace: the file cannot be read with pass code " + words[1] + " (" + e + ")");
                }
                decrypted.forEach(System.out::println);
                break;
            case "notifications":
                // The user allows or blocks the app's notifications in the device's settings.
                shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(words[1].equals("on"));
                break;
            case "push":
                // Firebase delivers a message: push <json data>
                Robolectric.buildService(WFDFirebaseMessagingService.class).create().get()
                        .onMessageReceived(new RemoteMessage(bundle(new JSONObject(line(words, 1)))));
                break;
            case "tap":
                // The user taps a notification, or one of its buttons: tap <notification id> [button title]
                Notification tapped = posted.get(Integer.parseInt(words[1]));
                // Without a title the content intent is the target. With a title, the last action
                // whose title equals the rest of the line is the target. The id must be one that
                // printNotifications has already recorded.
                PendingIntent target = words.length > 2 ? null : tapped.contentIntent;
                for (int i = 0; words.length > 2 && tapped.actions != null && i < tapped.actions.length; i++) {
                    if (tapped.actions[i].title.toString().equals(line(words, 2))) {
                        target = tapped.actions[i].actionIntent;
                    }
                }
                if (target == null) {
                    // Also reached when no title was given and the notification has no content
                    // intent; the printed button name is then empty.
                    System.out.println("notification " + words[1] + " has no button " + line(words, 2) + ": nothing sent");
                } else {
                    target.send();
                }
                break;
            case "wait":
                // Settles for that many real milliseconds; see settle() for how much device time
                // that gives.
                settle(Long.parseLong(words[1]));
                break;
            case "wifi":
                wifi(words);
                break;
            case "permission":
                // Any first word other than grant denies the permission.
                permission(words[1].equals("grant"), words[2]);
                break;
            case "auth":
                auth(words);
                break;
            case "server":
                StandInServer server = new StandInServer();
                String url = server.start();
                servers.put(url, server);
                set(words.length > 1 ? words[1] : "SERVER", url);
                break;
            case "register":
                // The optional fifth word is parsed as an int and defaults to 3600.
                JSONObject client = servers.get(words[1]).register(words[2], words[3],
                        words.length > 4 ? Integer.parseInt(words[4]) : 3600);
                set("CLIENT_ID", client.getString("clientId"));
                set("CLIENT_SECRET", client.getString("clientSecret"));
                set("APP_KEY", client.getString("appKey"));
                break;
            case "websession":
                set("CSRF", WebPage.signIn(words[1], words[2], servers.get(words[1]).password(words[2])));
                break;
            case "weblogout":
                WebPage.signOut(words[1]);
                break;
            case "oidccode":
                set("OIDC_CODE", servers.get(words[1]).issueOidcCode(words[2], words[3]));
                break;
            case "network":
                DeviceWork.network(words[1].equals("on"));
                break;
            case "work":
                // The optional span is in seconds and is passed to DeviceWork.run in milliseconds.
                // With none, only work already due or running is waited for. Tags are printed
                // sorted so the output order is stable.
                for (WorkInfo info : DeviceWork.run(words.length > 1 ? Long.parseLong(words[1]) * 1000 : 0)) {
                    System.out.println("work " + info.getId() + " " + new java.util.TreeSet<>(info.getTags()) + ": "
                            + info.getState() + ", attempts " + info.getRunAttemptCount());
                }
                break;
            case "image":
                String[] image = servers.get(words[1]).issueImage();
                set("IMAGE_GUID", image[0]);
                set("IMAGE_TOKEN", image[1]);
                break;
            case "refuse":
                // Passes the third word to the server's refuse as an int.
                servers.get(words[1]).refuse(words[2], Integer.parseInt(words[3]));
                break;
            case "serverstate":
                // Prints the server's state as JSON indented by two spaces.
                System.out.println(servers.get(words[1]).state().toString(2));
                break;
            default:
                // An unknown command is reported and skipped; the script goes on.
                System.out.println("unknown command: " + words[0]);
        }
    }

    /**
     * Searches depth-first for the first EditText under view and returns null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WFDimensions app() {
        return WFDimensions.getInstance();
    }

    /**
     * Joins words[from] onward with single spaces, so runs of whitespace in the script collapse to
     * one. A from equal to the length gives an empty result.
     */
    private static String line(String[] words, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(words, from, words.length));
    }

    /**
     * Copies the top-level members. Booleans and ints keep their type; everything else, including
     * longs, doubles, nested objects and JSONObject.NULL, becomes its string form. For example,
     * {"a":1,"b":2.5} gives int a=1 and string b="2.5".
     */
    private static Bundle bundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /** Prints each notification the app posted or changed since the last look, as the shade shows it. */
    private void printNotifications() {
        // Only active notifications are read, and cancelled ones are never removed from posted, so
        // they can still be tapped.
        for (StatusBarNotification shown : app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            // Compared by identity: the same Notification object is printed once, while a new
            // object posted under the same id replaces the entry and prints again.
            if (posted.get(shown.getId()) != n) {
                posted.put(shown.getId(), n);
                StringBuilder buttons = new StringBuilder();
                for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                    buttons.append(" [").append(n.actions[i].title).append("]");
                }
                System.out.println("notification " + shown.getId() + ": channel=" + n.getChannelId()
                        + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " image=" + n.extras.containsKey(Notification.EXTRA_PICTURE) + buttons);
            }
        }
    }

    /** Prints the activities the app started, as the device would show them. */
    private static void printStartedActivities() {
        // Drains every activity the application has recorded as started, so each one prints
        // exactly once. An intent that wraps another in EXTRA_INTENT, as a chooser does, also
        // prints the inner intent's stream and subject.
        for (Intent started = shadowOf(app()).getNextStartedActivity(); started != null; started = shadowOf(app()).getNextStartedActivity()) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("activity started: " + started + (inner == null ? "" : " with " + inner
                    + " stream=" + inner.getParcelableExtra(Intent.EXTRA_STREAM) + " subject=" + inner.getStringExtra(Intent.EXTRA_SUBJECT)));
        }
    }

    private void set(String name, String value) {
        vars.put(name, value);
        // Printing the value makes the output show what later lines will receive, such as
        // $CLIENT_ID.
        System.out.println("$" + name + " = " + value);
    }

    private String substitute(String line) {
        // Names are uppercase letters, digits and underscores, and a name with no value is left as
        // written. For example, with only $SERVER set, "register $SERVER $OTHER" keeps $OTHER
        // unchanged.
        Matcher m = Pattern.compile("\\$([A-Z_0-9]+)").matcher(line);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // quoteReplacement keeps $ and backslashes in values literal; otherwise
            // appendReplacement would treat them as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(vars.getOrDefault(m.group(1), m.group())));
        }
        return m.appendTail(out).toString();
    }

    /** Calls the plug-in as Cordova's bridge does, printing each result its callback receives. */
    private void plugin(String feature, String action, String args) {
        // A null plug-in makes execute throw inside the try below, so it is reported as
        // JSON_EXCEPTION.
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(feature);
        // A single-quoted argument is wrapped as a one-string JSON array, for example 'hello
        // world' becomes ["hello world"], so one string needs no JSON.
        if (args.startsWith("'") && args.endsWith("'")) {
            args = new JSONArray().put(args.substring(1, args.length() - 1)).toString();
        }
        // Prints results instead of passing them to the page. The callback id is the feature name
        // followed by the action.
        CallbackContext callback = new CallbackContext(feature + action, webView) {
            private boolean finished;

            /** Like CallbackContext, drops a result after the one that finished the call. */
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println((finished ? "dropped (call already finished): " : "") + "result: status=" + PluginResult.StatusMessages[result.getStatus()]
                        + " message=" + result.getMessage() + " keep=" + result.getKeepCallback());
                // Any result without keep-callback ends the call; later results still print but
                // are marked as dropped.
                finished |= !result.getKeepCallback();
            }
        };
        try {
            // execute returning false means the plug-in does not know the action, which is
            // reported as INVALID_ACTION.
            if (!plugin.execute(action, args, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (Exception e) {
            // Any exception, not only JSONException, is reported as JSON_EXCEPTION carrying the
            // exception's text.
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, String.valueOf(e)));
        }
    }

    /**
     * The device's Wi-Fi: {@code wifi <ssid> <bssid>} connected, {@code wifi off} not connected,
     * {@code wifi none} no Wi-Fi hardware. The device reports what WifiManager.getConnectionInfo() would.
     */
    private void wifi(String[] words) {
        // "none" removes the Wi-Fi feature. With only two words, the connection info stays an
        // empty WifiInfo.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, !words[1].equals("none"));
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (words.length > 2) {
            // The BSSID is the last word; the SSID, the words before it (a name may have spaces).
            shadowOf(info).setSSID(line(java.util.Arrays.copyOf(words, words.length - 1), 1));
            shadowOf(info).setBSSID(words[words.length - 1]);
        }
        // The connection info is set on the WifiManager of the application context, where the app
        // reads it.
        shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Sets a permission as the user leaves it, answering the app's open request for it as the user would. */
    private void permission(boolean grant, String name) {
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(name);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(name);
        }
        // With no open request there are no names, so the grant or denial only changes the
        // permission's state.
        String[] names = permissionRequest == null ? new String[0]
                : permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The request is answered only when it names this permission. Every requested permission
        // gets its current state, so earlier grant or deny lines for the others count too.
        if (java.util.Arrays.asList(names).contains(name)) {
            int[] results = new int[names.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(names[i]);
            }
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            // The answer reaches MainActivity as a result from the request's intent. MainActivity
            // then resumes from the pause activities() gave it, and the request is closed.
            shadowOf(activity).receiveResult(permissionRequest.intent, Activity.RESULT_OK, answer);
            controller.resume();
            permissionRequest = null;
        }
    }

    /**
     * The sensor or lock screen answers the open BiometricPrompt: {@code auth ok}, {@code auth fail}
     * (not recognised, the prompt stays), {@code auth error <code> [<message>]} (e.g. 10 user cancel).
     */
    private void auth(String[] words) {
        switch (words[1]) {
            case "ok":
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                break;
            case "fail":
                ShadowBiometricPrompt.failCurrentSessionOnce();
                break;
            default:
                // Any first word other than ok or fail is an error. The message is everything
                // after the code, and is empty when absent.
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(words[2]), line(words, 3));
        }
    }

    /**
     * The activity manager's part: MainActivity pauses under the activity it starts for a result (the
     * permission dialog, or an activity of the app such as DeviceAuthenticationActivity, which is opened),
     * gets the result when that one finishes, and resumes.
     */
    private void activities() throws ClassNotFoundException {
        // Takes at most one for-result start per call; settle calls this every slice, so later
        // starts are picked up on later slices.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A permission request pauses MainActivity and stays open until a permission line answers
        // it.
        if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            controller.pause();
            permissionRequest = started;
        } else if (started != null && started.intent.getComponent() != null) {
            System.out.println("started: " + started.intent.getComponent().getShortClassName());
            controller.pause();
            resultRequest = started;
            // Builds and sets up a real activity of the named class, with the intent it was
            // started with; asSubclass throws if the class is not an Activity.
            resultActivity = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup();
        }
        // Checked on every call, so a result activity that finishes on any later slice is paused,
        // its code and data are delivered, MainActivity resumes, and only then is the activity
        // stopped and destroyed.
        if (resultActivity != null && resultActivity.get().isFinishing()) {
            resultActivity.pause();
            shadowOf(activity).receiveResult(resultRequest.intent, shadowOf(resultActivity.get()).getResultCode(), shadowOf(resultActivity.get()).getResultIntent());
            controller.resume();
            resultActivity.stop().destroy();
            // resultRequest stays set, but it is read only while resultActivity is non-null.
            resultActivity = null;
        }
    }

    /** Lets the main looper and the app's threads run for the given time, as the device's clock. */
    private void settle(long millis) throws Exception {
        // The length is measured on the wall clock. Each slice idles 20 ms of looper time and
        // sleeps 20 ms so the app's threads can run, so settle(500) gives at most about 25 slices,
        // or 500 ms of device time. The loop runs at least once, even for 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activities();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // Once time has passed, started activities print first, then job work runs to its end and
        // may post notifications, then notifications print.
        printStartedActivities();
        DeviceJobScheduler.runEnqueuedWork();
        printNotifications();
    }
}
