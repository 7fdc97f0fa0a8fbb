/*
 * Sets up the application process: onCreate runs a fixed sequence that loads the SQLCipher native
 * libraries, wires the message bus, logs startup details, posts a launch message, stores a
 * root/emulator flag, empties the temp directory, creates the notification channel and turns off
 * app review. As an observer of the whole process lifecycle, it reloads pushed restrictions and
 * (re)registers broadcast receivers on resume, and drops the restrictions receiver on pause. The
 * two receiver fields are the state shared between those callbacks. The instance saved by the
 * constructor backs the static helpers for temp files, user agent and device info, and the class
 * also supplies WorkManager's configuration.
 */
package com.pelviza.dimensions.enterprise;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.DelegatingWorkerFactory;

import com.adp.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.broadcastreceiver.LogoutReceiver;
import com.pelviza.dimensions.enterprise.config.EmmConfig;
import com.pelviza.dimensions.enterprise.config.RestrictionServiceMgr;
import com.pelviza.dimensions.enterprise.config.RestrictionServiceHolder;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.message.AppLaunchMessage;
import com.pelviza.dimensions.enterprise.message.Message;
import com.pelviza.dimensions.enterprise.message.MessageBus;
import com.pelviza.dimensions.enterprise.message.MessageSubscriber;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadWorkerFactory;
import com.pelviza.dimensions.enterprise.offline.OfflineManager;
import com.pelviza.dimensions.enterprise.offline2.OfflinePunchService;
import com.pelviza.dimensions.enterprise.offline2.OfflineStore;
import com.pelviza.dimensions.enterprise.review.AuthSettings;
import com.pelviza.dimensions.enterprise.util.DateFormatter;
import com.pelviza.dimensions.enterprise.util.DeviceInfoChecker;
import com.pelviza.dimensions.enterprise.util.EmulatorDetector;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with ProcessLifecycleOwner in onCreate, so the annotated callbacks follow the app as
 * a whole going to foreground and background, not individual activities.
 */
public class WFDimensions
        extends Application
        implements LifecycleObserver, Configuration.Provider {

    public static final String APP_TAG = "UKGDimensions";
    public static final String LOG_PREFIX = "WFDimensions::";
    /**
     * Set to "true" in onCreate only when isWebViewDebugEnabled returns true; nothing here ever
     * clears it.
     */
    public static final String WEBVIEW_DEBUG_PROPERTY = "kronos.webview.debug";

    /**
     * Subdirectory created on demand by getTempDirectory and emptied at every start by
     * purgeTempDirectory.
     */
    private static final String TEMP_DIR_NAME = "KronosMobileTemp";

    private static final String KRONOS_TAG = "kronos";
    /**
     * Read by isUnitTest; an absent property counts as unit-test mode, so the real app must set it
     * to "false" early in onCreate.
     */
    private static final String UNIT_TEST_PROPERTY = "wfd.unit.test";

    /**
     * Evaluated once at class load, so the locale in getDeviceInfo is the default at that moment;
     * later locale changes are not reflected.
     */
    private static final String DEVICE_INFO = buildDeviceInfo();

    /**
     * Null until the platform constructs the Application, so the static helpers that call
     * getInstance must not run before then.
     */
    private static WFDimensions instance;

    private final MessageBus messageBus = new MessageBus();

    /**
     * Non-null exactly while registered; appInResumeState creates it and appInPauseState
     * unregisters and clears it.
     */
    private BroadcastReceiver restrictionsReceiver;
    /**
     * Unlike the restrictions receiver, this one survives pause and is only replaced when the
     * configured action changes or removed on destroy.
     */
    private LogoutReceiver logoutReceiver;

    public WFDimensions() {
        instance = this;
    }

    /**
     * Worked cases: a rooted device gives true without consulting emulatorDetector; a clean device
     * where emulatorDetector matches still gives true; with root detection overridden off, only
     * emulatorDetector decides.
     */
    protected void checkRootedDevice() {

        DeviceInfoChecker deviceInfoChecker = createRootDetector();
        EmulatorDetector emulatorDetector = createEmulatorDetector();

        // The root and emulator checks on deviceInfoChecker run only when root detection is enabled.
        // The separate emulatorDetector check always runs unless a match was already found.
        boolean isRootedOrEmulator = false;
        if (isRootDetectionEnabled()) {
            if (deviceInfoChecker.isRooted() || deviceInfoChecker.isRunningOnEmulator()) {
                // Rooted Device detected.
                isRootedOrEmulator = true;
            }
        }
        if (!isRootedOrEmulator && emulatorDetector.isEmulator()) {
            // Emulator detected.
            isRootedOrEmulator = true;
        }

        Logs.debug(LOG_PREFIX + "Status of Root or Emulator detection: " + isRootedOrEmulator);
        // Stored as the string "true" or "false", not a boolean.
        getDatabaseManager().putValue("DEVICE_ROOTED", Boolean.toString(isRootedOrEmulator));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void appInDestroyState() {
        // Destroy the logoutReceiver if it is still registered
        if (null != logoutReceiver) {
            unregisterLogoutReceiver();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void appInPauseState() {
        // Stop listening for pushed configuration while the app is in the background
        if (null != restrictionsReceiver) {
            unregisterReceiver(restrictionsReceiver);
            // Clearing the field is what lets the next resume build and register a new receiver;
            // leaving it set would make appInResumeState skip registration.
            restrictionsReceiver = null;
        }
    }

    protected void loadConfiguration() {
        RestrictionServiceMgr restrictionServiceMgr = new RestrictionServiceMgr();
        // Runs on every resume and on every restrictions-changed broadcast, so repeated calls must
        // be acceptable to checkAndApply.
        RestrictionServiceHolder.getInstance().checkAndApply(
                getInstance(),
                restrictionServiceMgr
        );
    }

    @SuppressWarnings({"unused"})
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appInResumeState() {

        // Loaded before the receiver is registered because changes pushed while paused were not
        // heard; this call picks them up.
        loadConfiguration();

        if (null == restrictionsReceiver) {
            restrictionsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logs.debug(LOG_PREFIX + "Broadcast received for configuration pushed");
                    loadConfiguration();
                }
            };

            // This system broadcast fires when managed app restrictions change; it is only
            // received between resume and pause.
            registerReceiver(restrictionsReceiver, new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED"));
        }

        // Runs on every resume so a logout action saved since the last resume, for example from
        // newly applied restrictions, is picked up.
        registerLogoutReceiverIfNeeded();
    }

    protected void registerLogoutReceiverIfNeeded() {

        Logs.info(LOG_PREFIX + "Registering logout receiver");
        // An empty string here means no saved action, which yields a filter with no actions and so
        // no registration.
        String appLogoutIntentAction = getLogoutIntentAction();
        IntentFilter logoutIntentFilter = createLogoutIntentFilter(appLogoutIntentAction);

        if (null == logoutReceiver) {
            Logs.debug(LOG_PREFIX + "No existing receiver, making a new one");

            if (logoutIntentFilter.countActions() > 0) {
                Logs.debug(LOG_PREFIX + "At least one intent action found, registering new logout receiver");
                registerLogoutReceiver(appLogoutIntentAction, logoutIntentFilter);
            } else {
                Logs.debug(LOG_PREFIX + "No intent action found, not registering a logout receiver");
            }

        } else {
            // Logout receiver exists, make sure it's listening for the right intent
            Logs.debug(LOG_PREFIX + "Existing receiver, checking if it should be registered");
            // The receiver was built with the action it listens for, so a changed saved action
            // forces an unregister and, if the new action is non-empty, a fresh registration.
            if (logoutReceiver.isOtherAction(appLogoutIntentAction)) {
                Logs.debug(LOG_PREFIX + "Saved EMM intent action is different from what the receiver looks for, unregistering");
                unregisterLogoutReceiver();

                // Register it again if there's at least one action
                if (logoutIntentFilter.countActions() > 0) {
                    Logs.debug(LOG_PREFIX + "At least one intent action found, registering new logout receiver");
                    registerLogoutReceiver(appLogoutIntentAction, logoutIntentFilter);

                } else {
                    Logs.debug(LOG_PREFIX + "No intent action found, not registering a logout receiver");
                }
            }
        }
    }

    /**
     * A separate factory method so subclasses can substitute the filter, for example in tests.
     */
    protected IntentFilter createIntentFilter() {
        return new IntentFilter();
    }

    protected IntentFilter createLogoutIntentFilter(String logoutIntentAction) {
        IntentFilter logoutIntentFilter = createIntentFilter();

        // Adding an empty action is skipped, so an empty input leaves countActions at zero, which
        // callers treat as do not register.
        if (!logoutIntentAction.isEmpty()) {
            logoutIntentFilter.addAction(logoutIntentAction);
        }

        return logoutIntentFilter;
    }

    private void registerLogoutReceiver(String appLogoutIntentAction, IntentFilter logoutIntentFilter) {
        // The action is passed to the receiver so isOtherAction can later compare it against the
        // saved value.
        logoutReceiver = new LogoutReceiver(appLogoutIntentAction);
        registerReceiver(logoutReceiver, logoutIntentFilter);
    }

    private void unregisterLogoutReceiver() {
        unregisterReceiver(logoutReceiver);
        // Cleared so registerLogoutReceiverIfNeeded and appInDestroyState see no receiver and do
        // not unregister it twice.
        logoutReceiver = null;
    }

    private void disableAppReview() {
        AuthSettings.INSTANCE.setEnabled(false);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // observe the Lifecycle of the whole app
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Must precede initDatabase: until the property is "false", isUnitTest is true and a
        // library load failure would not be logged.
        disableUnitTestMode();
        if (isWebViewDebugEnabled()) {
            System.setProperty(WEBVIEW_DEBUG_PROPERTY, "true");
        }

        // The native libraries are loaded before checkRootedDevice writes its flag through
        // DatabaseManager.
        initDatabase();
        // The offline manager is subscribed before postAppLaunchMessage, so it is already on the
        // bus when the launch message goes out.
        registerMessageHandlers();
        logStartupInfo();
        postAppLaunchMessage();
        checkRootedDevice();
        purgeTempDirectory();
        createNotificationChannel();
        disableAppReview();
    }

    private void initDatabase() {
        try {
            // Throwable is caught because native library load failures surface as Errors such as
            // UnsatisfiedLinkError, which a plain Exception catch would miss.
            SQLiteDatabase.loadLibs(this);
        } catch (Throwable throwable) {
            if (!isUnitTest()) {
                Logs.error(LOG_PREFIX + "Failed to initialize database.", throwable);
            }
        }
    }

    protected boolean isWebViewDebugEnabled() {
        // on Android 4.4.* and over WebView can be inspected only on debugging build, so only debugging build is set to true.
        // You could override this method to change the behavior.
        return BuildConfig.DEBUG;
    }

    /**
     * Always true here; a subclass returning false skips the deviceInfoChecker checks, but
     * emulatorDetector still runs.
     */
    protected boolean isRootDetectionEnabled() {
        return true;
    }

    protected String getLogoutIntentAction() {
        // The EMM configuration is stored as a JSON string; an empty result means nothing was
        // saved.
        String emmConfigString = getDatabaseManager().getStringOrEmpty(EmmConfig.keys.getPrefsName());
        if (!emmConfigString.isEmpty()) {
            Logs.info(LOG_PREFIX + "Saved EMM configuration data found, attempting to parse logout intent action");
            try {
                JSONObject emmConfigData = new JSONObject(emmConfigString);
                if (emmConfigData.has(EmmConfig.keys.getLogoutIntentKey()))
                    return emmConfigData.getString(EmmConfig.keys.getLogoutIntentKey());
            } catch (Exception e) {
                Logs.error(LOG_PREFIX + "Error getting app logout intent value from EMMConfig", e);
            }
        } else {
            Logs.info(LOG_PREFIX + "No saved EMM configuration data");
        }
        // Reached when nothing is saved, when the logout key is absent or when parsing throws, so
        // callers never get null.
        return "";
    }

    /**
     * Checks the unit test property.
     *
     * @return False if the unit test property is set to "false", true otherwise.
     */
    public static boolean isUnitTest() {
        // Worked values: property "false" gives false; unset, "true" or any other text gives true.
        return !"false".equals(System.getProperty(UNIT_TEST_PROPERTY));
    }

    public static String getUserAgent() {
        // Depends on the saved instance, so it fails if called before the Application is
        // constructed.
        return getInstance().getResources().getString(R.string.http_user_agent);
    }

    public static WFDimensions getInstance() {
        return instance;
    }

    public static String getDeviceInfo() {
        return DEVICE_INFO;
    }

    protected void logStartupInfo() {
        String installId;

        try {
            installId = InstallationId.getOrCreateId(this);
        } catch (InstallationException e) {
            Logs.error(LOG_PREFIX + "There was an error reading the UUID", e);
            // Startup continues with an empty ID instead of failing.
            installId = "";
        }

        Logs.info(
                "UKG Dimensions is starting up:"
                        + "\n"
                        + "==========================================="
                        + "\n"
                        + "App UUID: " + installId
                        + "\n"
                        + "\n"
                        + "App Flavor: " + BuildConfig.FLAVOR_ALIAS
                        + "\n"
                        + "App Version Name: " + BuildConfig.VERSION_NAME
                        + "\n"
                        + "App version Code: " + BuildConfig.VERSION_CODE
                        + "\n"
                        + "Application ID: " + BuildConfig.APPLICATION_ID
                        + "\n"
                        + "Build Type: " + BuildConfig.BUILD_TYPE
                        + "\n"
                        + "==========================================="
        );
    }

    /**
     * Sets the unit test property to "false", so that {@link #isUnitTest()} returns false.
     */
    public void disableUnitTestMode() {
        System.setProperty(UNIT_TEST_PROPERTY, Boolean.toString(false));
    }

    /**
     * Clears the unit test property, so that {@link #isUnitTest()} returns true.
     */
    public void enableUnitTestMode() {
        System.clearProperty(UNIT_TEST_PROPERTY);
    }

    /**
     * Adds a new message handler to the message bus.
     *
     * @param messageSubscriber subscriber to receive messages
     */
    public void subscribe(MessageSubscriber messageSubscriber) {
        messageBus.register(messageSubscriber);
    }

    /**
     * Send an event to the message bus.
     */
    public <M extends Message> void postMessage(M message) {
        messageBus.post(message);
    }

    /**
     * Removes a message handler from the message bus.
     *
     * @param messageSubscriber subscriber which was previously added
     */
    public void unsubscribe(MessageSubscriber messageSubscriber) {
        messageBus.unregister(messageSubscriber);
    }

    private void registerMessageHandlers() {
        OfflineManager offlineManager = OfflineManager.getInstance();
        // OfflineManager is a shared singleton; the bus only holds a reference to it.
        messageBus.register(offlineManager);
    }

    private void postAppLaunchMessage() {
        final long currentTime = System.currentTimeMillis();
        // Wall-clock time and elapsedRealtime (milliseconds since boot, including sleep) are sent
        // together, so subscribers get both the calendar time and a clock unaffected by user time
        // changes.
        long bootTime = SystemClock.elapsedRealtime();
        postMessage(new AppLaunchMessage(currentTime, bootTime));
    }

    /**
     * Deletes everything under f depth-first but leaves f itself, so purgeTempDirectory keeps the
     * temp directory and only empties it.
     */
    private static void deleteRecursively(File f) {
        try {
            if ((f != null) && (f.exists())) {
                File[] entries = f.listFiles();
                if (entries != null) {
                    for (File entry : entries) {
                        if (entry.isDirectory()) {
                            // Children are removed first because a directory only deletes once it
                            // is empty; the result of delete is not checked.
                            deleteRecursively(entry);
                        }
                        entry.delete();
                    }
                }
            }
        } catch (Exception e) {
            // We don't throw errors for this.
            Logs.error(LOG_PREFIX + "Exception purging directory: " + f.getAbsolutePath(), e);
        }
    }

    public static File createTempFile(String filename) {
        // A null name becomes "km_" plus the current milliseconds plus ".tmp", for example
        // "km_12345.tmp".
        String fileName = filename == null ? "km_" + System.currentTimeMillis() + ".tmp" : filename;

        String tempDirPath = getTempDirectory().getAbsolutePath();
        String fullPath = tempDirPath + "/" + fileName;
        File file = new File(fullPath);
        // An existing file with that name is removed so the caller starts from a fresh path; no
        // new file is created here.
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    private static File getTempDirectory() {
        File outdir;

        // getExternalFilesDir can return null when shared storage is unavailable, hence the
        // fallback to internal storage.
        outdir = getInstance().getExternalFilesDir(null);
        if (outdir == null) {
            outdir = getInstance().getFilesDir();
        }

        File result = new File(outdir + "/" + TEMP_DIR_NAME);
        if (!result.exists()) {
            // Creates only the last path level, and the returned File is the same whether or not
            // mkdir succeeds.
            result.mkdir();
        }

        return (result);
    }

    private static void purgeTempDirectory() {
        deleteRecursively(getTempDirectory());
    }

    /**
     * Builds the device information json.
     */
    public static String buildDeviceInfo() {
        return buildDeviceInfoJson(
                Build.MANUFACTURER,
                Build.MODEL,
                Integer.toString(Build.VERSION.SDK_INT),
                Build.VERSION.RELEASE,
                getOsCodeName()
        );
    }

    /**
     * Produces, for example,
     * {"device":"android","manufacturer":"M","model":"X","os":{"osApiLevel":"26","osVersion":"8.0","osCodeName":"O"},"locale":"en_US"};
     * every os value is a string.
     */
    public static String buildDeviceInfoJson(String manufacturer, String model, String osApiLevel, String osVersion, String osCodeName) {

        JSONObject deviceInfoJson = new JSONObject();

        try {
            deviceInfoJson.put("device", "android");
            deviceInfoJson.put("manufacturer", manufacturer);
            deviceInfoJson.put("model", model);

            JSONObject os = new JSONObject();
            os.put("osApiLevel", osApiLevel);
            os.put("osVersion", osVersion);
            os.put("osCodeName", osCodeName);

            deviceInfoJson.put("os", os);
            deviceInfoJson.put("locale", Locale.getDefault().toString());
        } catch (JSONException e) {
            // If a put throws, the keys added so far are still returned as a partial JSON object.
            e.printStackTrace();
        }

        return deviceInfoJson.toString();
    }

    private static String getOsCodeName() {
        // Scans the public constants of Build.VERSION_CODES for the one equal to the running SDK
        // level; with SDK_INT 26 the field "O" matches.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String versionFieldName = "";
        for (Field field : fields) {
            String fieldName = field.getName();
            int apiLevel = -1;
            try {
                // The field is static, so the object argument is ignored; fields that are not int
                // make getInt throw, which leaves apiLevel at -1 and skips them.
                apiLevel = field.getInt(new Object());
            } catch (Exception exception) {
            }
            if (apiLevel == Build.VERSION.SDK_INT) {
                // The last matching field wins, and no match leaves an empty string.
                versionFieldName = fieldName;
            }
        }
        return versionFieldName;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = getResources().getString(R.string.default_notification_channel_id);
            String channelName = getResources().getString(R.string.default_notification_channel_name);
            String description = getResources().getString(R.string.default_notification_channel_description);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorNotificationLight));
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getInstance().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected DatabaseManager getDatabaseManager() {
        return DatabaseManager.getInstance();
    }

    protected DateFormatter createDateFormatter() {
        return new DateFormatter();
    }

    protected NotificationUtils getNotificationUtils() {
        return NotificationUtils.getInstance();
    }

    protected OfflineManager getOfflineManager() {
        return OfflineManager.getInstance();
    }

    protected OfflineStore createOfflineStore() {
        return new OfflinePunchService(getDatabaseManager(), getOfflineManager(), createDateFormatter());
    }

    protected DeviceInfoChecker createRootDetector() {
        return new DeviceInfoChecker();
    }

    protected ResourceFactory getResourceFactory() {
        return ResourceFactory.Companion.getInstance();
    }

    protected EmulatorDetector createEmulatorDetector() {
        return new EmulatorDetector(getApplicationContext());
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {

        // Each call builds a new factory chain; DelegatingWorkerFactory asks its added factories
        // in turn, and WorkManager falls back to its default creation when none returns a worker.
        DelegatingWorkerFactory delegatingWorkerFactory = new DelegatingWorkerFactory();

        OfflinePunchUploadWorkerFactory offlinePunchUploadWorkerFactory = new OfflinePunchUploadWorkerFactory(
                getDatabaseManager(),
                getNotificationUtils(),
                createOfflineStore(),
                getResourceFactory()
        );

        delegatingWorkerFactory.addFactory(offlinePunchUploadWorkerFactory);

         // Implementing Configuration.Provider lets WorkManager build itself from this
         // configuration on first use, so the custom factory takes effect.
         return new Configuration.Builder()
                 .setMinimumLoggingLevel(Log.INFO)
                .setWorkerFactory(delegatingWorkerFactory)
                .build();
    }

    /**
     * Separate so subclasses can supply a different comma-separated list.
     */
    protected String getServerWhitelist() {
        return getResources().getString(R.string.server_whitelist);
    }

    public List<String> getServerWhitelistEntries() {
        List<String> whiteListedServers = new ArrayList<>();

        // Only the whole string is trimmed, so "a, b" yields "a" and " b", and an empty resource
        // yields a single empty entry.
        Collections.addAll(whiteListedServers, getServerWhitelist().trim()
                .split(","));
        return whiteListedServers;
    }

}
