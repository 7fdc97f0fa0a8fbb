package com.pelviza.dimensions.enterprise.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.punch.offline.OfflinePunch;
import com.pelviza.dimensions.enterprise.punch.offline.OfflinePunchList;
import com.pelviza.dimensions.enterprise.punch.offline.OfflineRequest;
import com.pelviza.dimensions.enterprise.punch.offline.RegionRecord;
import com.pelviza.dimensions.enterprise.punch.offline.SyncRecord;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * The database manager abstracts the database.  The manager will determine the correct
 * database/table to use based on the current runtime parameters
 */
public class DatabaseManager implements KeyValueStore {

    private static final String LOG_PREFIX = "DBMgr::";

    // data types
    public static final String ALL_USERNAMES_KEY = "ALL_USERNAMES";
    public static final String OFFLINE_USERS_KEY = "OFFLINE_USERS";
    public static final String OFFLINE_PUNCH_KEY = "OFFLINE_PUNCH";

    // device properties
    protected static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";
    protected static final String PENDING_INTENT_ID_KEY = "PENDING_INTENT_ID";
    protected static final String FCM_TOKEN_KEY = "FCMToken";
    protected static final String PUSH_SENDER_ID_KEY = "PUSH_SENDER_ID";
    protected static final String NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE_KEY = "NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE";
    public static final String LOG_TRACING_FLAG_KEY = "LOG_TRACING_FLAG";
    protected static final String LOG_TRACING_PASS_CODE_KEY = "LOG_TRACING_PASS_CODE";
    protected static final String LOG_TRACING_SALT_KEY = "LOG_TRACING_SALT";
    public static final String LOG_TRACING_EXPIRATION_KEY = "LOG_TRACING_EXPIRATION";

    public static final String CSRF_TOKEN_KEY = "CSRF_TOKEN";

    public static final String NOTIFICATION_ACTION_PAYLOAD_KEY = "NOTIFICATION_ACTION_PAYLOAD";

    public static final String APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD_KEY = "APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD";
    public static final String APP_LAUNCH_NOTIFICATION_TITLE_KEY = "APP_LAUNCH_NOTIFICATION_TITLE";
    public static final String APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME_KEY = "APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME";

    public static final String SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER_KEY = "SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER";

    private static final String ERROR_RETRIEVING_SESSION_MESSAGE = "Error trying to retrieve session";
    private static final String ERROR_ACCESS_USER_DATABASE_MESSAGE = "Error trying to access user database for server ";

    /**
     * The single shared instance. The field is package-visible and not final, so code in this
     * package can replace it, and getInstance returns whatever is assigned when it is called.
     */
    static DatabaseManager INSTANCE = new DatabaseManager();

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the shared server database helper
     *
     * @return unified database helper
     */
    protected ServerDatabase getDataHelper() {
        return ServerDatabase.getInstance();
    }

    /**
     * Per-server databases are keyed by the server id as a decimal string; callers pass
     * Integer.toString of a server code, so code 3 becomes "3".
     */
    protected DatabaseHelper getDatabaseById(String serverId) {
        return DatabaseHelper.getInstance(serverId);
    }

    public void clearDeviceData() {
        getDataHelper().deleteAllOAuthCredentials();
    }

    /*
     **** GLOBAL DATA
     */

    /**
     * Put a global property value
     *
     * @param key   name/key of value
     * @param value data to store
     */
    @Override
    public void putValue(String key, String value) {
        getDataHelper().addOrUpdateGlobalProperty(key, value);
    }

    /**
     * Gets a global property value
     *
     * @param key name of value
     * @return value found or an empty string
     */
    @Override
    @NonNull
    public String getStringOrEmpty(String key) {
        // A missing property comes back as "" rather than null, which keeps the @NonNull contract.
        // Callers cannot tell a missing key from one stored as an empty string.
        String value = getDataHelper().getGlobalProperty(key);
        return value == null ? "" : value;
    }

    /**
     * Removes a global property key and value from the database
     *
     * @param key of the value to remove
     */
    @Override
    public void removeValue(String key) {
        getDataHelper().deleteGlobalProperty(key);
    }

    /*
     **** DEVICE DATA
     */

    /**
     * Gets a name of bundle from offline path
     *
     * @param key of value
     * @return name of bundle Path
     */
    public String getOfflineBundleStoragePath(String key) {
        // As with the other getters, null from the helper is turned into "".
        String deviceString = getDataHelper().getOfflineBundleStoragePath(key);
        return deviceString == null ? "" : deviceString;
    }

    /**
     * Get a device property value
     *
     * @param key name of value
     * @return value found or an empty string
     */
    @Override
    @NonNull
    public String getValue(String key) {
        String value = getDataHelper().getDeviceProperty(key);
        return value == null ? "" : value;
    }

    /**
     * Put a device property value
     *
     * @param key   name of value
     * @param value data to store
     */
    @Override
    public void setValue(String key, String value) {
        getDataHelper().addOrUpdateDeviceProperty(key, value);
    }

    /**
     * Removes a device property value
     *
     * @param key name of value
     */
    @Override
    public void clearValue(String key) {
        getDataHelper().deleteDeviceProperty(key);
    }

    /**
     * Gets the device uptime at login for the session server
     *
     * @return device uptime at login, or -1 without a session server
     */
    public long getDeviceUptimeAtLogin() {
        // -1 marks the case with no session server; a stored time is returned as is.
        long lastUpdate = -1L;

        SyncRecord session = getDataHelper().getSessionServer();
        if (session != null) {
            lastUpdate = getDataHelper().getDeviceUptimeAtLogin(session.getUrl());
        }
        return lastUpdate;
    }

    /**
     * Gets the full session url for a realm
     *
     * @param realm realm
     * @return full session url
     */
    public String getFullSessionUrlByRealm(String realm) {
        return getDataHelper().getFullSessionUrlByRealm(realm);
    }

    /**
     * Gets the last used realm for the given key
     *
     * @param key the name of the value
     * @return value found or null
     */
    @Nullable
    public String getLastUsedRealm(@Nullable String key) {
        String value = null;

        // A null or empty key returns null without touching the database.
        if (key != null && !key.isEmpty()) {
            value = getDataHelper().getLastUsedRealm(key);
        }

        return value;
    }

    /**
     * Gets the push token resource id for the session server
     *
     * @return resource id for the session server or null
     */
    public String getDevicePushTokenResourceId() {
        String value = null;

        SyncRecord session = getDataHelper().getSessionServer();
        if (session != null) {
            value = getDataHelper().getDevicePushTokenResourceId(session.getId());
        }

        return value;
    }

    /**
     * Gets the server time at login for the session server
     *
     * @return server time at login, or -1 without a session server
     */
    public long getServerTimeAtLogin() {
        long serverTimeAtLogin = -1L;

        SyncRecord session = getDataHelper().getSessionServer();
        if (session != null) {
            // This returns from inside the branch, unlike the sibling getters, but the outcome is
            // the same: -1 only when there is no session server.
            return getDataHelper().getServerTimeAtLogin(session.getUrl());
        }
        return serverTimeAtLogin;
    }

    /**
     * Checks the reboot flag of the session server
     *
     * @return true if the reboot flag is set, false otherwise or without a session server
     */
    public boolean isRebootSinceLastLogin() {
        boolean rebootRequired = false;

        SyncRecord session = getDataHelper().getSessionServer();
        if (session != null) {
            rebootRequired = getDataHelper().getRebootSinceLastLogin(session.getUrl());
        }
        return rebootRequired;
    }

    public String getFcmToken() {
        return getValue(FCM_TOKEN_KEY);
    }

    public void setFcmToken(String fcmToken) {
        setValue(FCM_TOKEN_KEY, fcmToken);
    }

    public String getPushSenderId() {
        return getValue(PUSH_SENDER_ID_KEY);
    }

    public void setPushSenderId(String pushSenderId) {
        setValue(PUSH_SENDER_ID_KEY, pushSenderId);
    }

    /**
     * gets log tracing pass code
     *
     * @return tracing pass code
     */
    public String getLogTracingPassCode() {
        return getValue(LOG_TRACING_PASS_CODE_KEY);
    }

    /**
     * sets log tracing pass code
     *
     * @param logTracingPassCode pass code to set
     */
    public void setLogTracingPassCode(String logTracingPassCode) {
        setValue(LOG_TRACING_PASS_CODE_KEY, logTracingPassCode);
    }

    /**
     * removes log tracing pass code
     */
    public void clearLogTracingPassCode() {
        clearValue(LOG_TRACING_PASS_CODE_KEY);
    }

    /**
     * gets tracing log salt
     *
     * @return tracing log salt
     */
    public String getLogTracingSalt() {
        return getValue(LOG_TRACING_SALT_KEY);
    }

    /**
     * sets tracing log salt
     *
     * @param logTracingSalt log salt to set
     */
    public void setLogTracingSalt(String logTracingSalt) {
        setValue(LOG_TRACING_SALT_KEY, logTracingSalt);
    }

    /**
     * removes tracing log salt
     */
    public void clearLogTracingSalt() {
        clearValue(LOG_TRACING_SALT_KEY);
    }

    /**
     * Removes a device value
     *
     * @param key the name of the value
     */
    public void removeDeviceValue(String key) {
        getDataHelper().deleteDeviceProperty(key);
    }

    /**
     * gets notification permissions right before being put in the background
     *
     * @return notification permission state
     */
    public boolean isNotificationPermissionBeforeOnPause() {
        // parseBoolean is true only for "true", ignoring case, so an unset key ("") reads as
        // false.
        return Boolean.parseBoolean(getValue(NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE_KEY));
    }

    /**
     * sets notification permission right before being put in the background
     *
     * @param enabled permission state
     */
    public void setNotificationPermissionBeforeOnPause(boolean enabled) {
        // The flag is stored as "true" or "false" so that the getter's parseBoolean can read it
        // back.
        setValue(NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE_KEY, Boolean.toString(enabled));
    }

    /*
     **** NOTIFICATION EVENTS
     */

    /**
     * Add or update a notification event configuration
     *
     * @param event configuration to add or update
     */
    public void saveNotificationEvent(@Nullable Event event) {
        // A null event is ignored without logging.
        if (event != null) {
            getDataHelper().addOrUpdateNotificationEventConfig(event);
        }
    }

    /**
     * Get a notification event configuration
     *
     * @param id of the configuration to get
     * @return configuration or null
     */
    public Event getNotificationEvent(String id) {
        return getDataHelper().getNotificationEventConfig(id);
    }

    /**
     * gets next available notification id
     *
     * @return next available notification id
     */
    public synchronized int nextNotificationId() {
        // The method is synchronized on this manager, so two callers cannot read the same stored
        // value and hand out the same id. Ids run from 1 up to Integer.MAX_VALUE and then start
        // again at 1.
        String idValue = "1";
        // An unset key gives "", which fails to parse and leaves the id at 1. Any stored value
        // that is not numeric does the same.
        String current = getValue(NOTIFICATION_ID_KEY);

        int id;
        try {
            // For example, a stored "41" gives 42.
            id = Integer.parseInt(current) + 1;

            // Overflow
            if (id < 1) {
                id = 1;
            }
            idValue = Integer.toString(id);

        } catch (NumberFormatException ignored) {
        }

        // The new id is written before it is returned, so the next call continues from it.
        setValue(NOTIFICATION_ID_KEY, idValue);

        // At this point idValue is always a decimal int, so this parse cannot fail.
        return Integer.parseInt(idValue);
    }

    /**
     * gets next available pending intent id
     *
     * @return next available pending intent id
     */
    public synchronized int nextPendingIntentId() {
        // This uses the same scheme as nextNotificationId with its own counter, so notification
        // ids and pending intent ids advance independently.
        String idValue = "1";
        String current = getValue(PENDING_INTENT_ID_KEY);

        int id;
        try {
            id = Integer.parseInt(current) + 1;

            // Overflow
            if (id < 1) {
                id = 1;
            }
            idValue = Integer.toString(id);

        } catch (NumberFormatException ignored) {
        }

        setValue(PENDING_INTENT_ID_KEY, idValue);

        return Integer.parseInt(idValue);
    }

    /*
     **** OAUTH TOKENS
     */

    /**
     * Saves the OAuth tokens.
     *
     * @param oAuthTokenBean the OAuthTokenBean
     * @param appKey         the app key
     * @param personNum      the person number
     */
    public void saveOAuthTokens(@NonNull OAuthTokenBean oAuthTokenBean, @Nullable String appKey, @Nullable String personNum) {
        // There are four cases. Both null uses the active session's user. Only personNum uses the
        // session server's database. Both set uses the database of the server found for appKey.
        // appKey without personNum is only logged, and nothing is saved.
        if (appKey == null && personNum == null) {
            // Only the no-argument case catches errors. Without a session server,
            // getCurrentUserDatabase throws IllegalStateException; here that is logged and the
            // save is skipped, while the other branches let it reach the caller.
            try {
                // With neither value given, use the active session's user.
                OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();
                getCurrentUserDatabase().addOrUpdateOAuthTokens(offlineRequest.getPersonNum(), oAuthTokenBean);
            } catch (Exception e) {
                Logs.error(LOG_PREFIX + "Error saving the user OAuth tokens for session", e);
            }
        } else if (appKey == null) {
            getCurrentUserDatabase().addOrUpdateOAuthTokens(personNum, oAuthTokenBean);
        } else if (personNum != null) {
            // getRealmServerId maps appKey to a numeric server id, which is turned into the string
            // key of that server's database.
            DatabaseHelper db = getDatabaseForRealm(appKey);
            if (db != null) {
                db.addOrUpdateOAuthTokens(personNum, oAuthTokenBean);
            }
        } else {
            Logs.warn(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
        }
    }

    /**
     * Gets the OAuth tokens.
     *
     * @param appKey    the app key
     * @param personNum the person number
     * @return the OAuthTokenBean containing the tokens
     */
    public OAuthTokenBean getOAuthTokens(@Nullable String appKey, @Nullable String personNum) {
        if (appKey == null && personNum == null) {
            // On any failure in this branch, an empty OAuthTokenBean is returned instead of null.
            try {
                // With neither value given, use the active session's user.
                OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();
                return getCurrentUserDatabase().getOAuthTokens(offlineRequest.getPersonNum());
            } catch (Exception e) {
                Logs.error(LOG_PREFIX + "Error getting the user OAuth tokens for session", e);
                return new OAuthTokenBean();
            }
        } else if (appKey == null) {
            return getCurrentUserDatabase().getOAuthTokens(personNum);
        } else if (personNum != null) {
            DatabaseHelper db = getDatabaseForRealm(appKey);
            return db == null ? new OAuthTokenBean() : db.getOAuthTokens(personNum);
        } else {
            // Callers always receive a bean, never null, from the fallback branches.
            Logs.warn(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
            return new OAuthTokenBean();
        }
    }

    /**
     * The database of the server a realm maps to, or null for an unknown realm, which has no
     * server database to open.
     */
    @Nullable
    private DatabaseHelper getDatabaseForRealm(String appKey) {
        int serverId = getDataHelper().getRealmServerId(appKey);
        return serverId == ServerDatabase.INVALID_ID ? null : getDatabaseById(Integer.toString(serverId));
    }

    /**
     * Deletes the OAuth tokens.
     *
     * @param appKey    the app key
     * @param personNum the person number
     */
    public void deleteOAuthTokens(@Nullable String appKey, @Nullable String personNum) {
        if (appKey == null && personNum == null) {
            // As in saveOAuthTokens, only this branch swallows a missing session; the other
            // branches propagate it.
            try {
                // With neither value given, use the active session's user.
                OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();
                getCurrentUserDatabase().deleteOAuthTokensForUser(offlineRequest.getPersonNum());
            } catch (Exception e) {
                Logs.error(LOG_PREFIX + "Error deleting the user OAuth tokens for session", e);
            }
        } else if (appKey == null) {
            getCurrentUserDatabase().deleteOAuthTokensForUser(personNum);
        } else if (personNum != null) {
            DatabaseHelper db = getDatabaseForRealm(appKey);
            if (db != null) {
                db.deleteOAuthTokensForUser(personNum);
            }
        } else {
            Logs.warn(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
        }
    }

    /**
     * Clear all session data
     */
    public void clearSession() {
        try {
            // The user database is cleared first. If that throws, the shared session data in the
            // server helper is left untouched.
            getCurrentUserDatabase().clearSession();
            getDataHelper().clearSession();
        } catch (IllegalStateException e) {
            // "Session not found" is the message getCurrentUserDatabase throws when there is no
            // session server. Clearing with nobody logged in is expected, so it is logged only at
            // info level.
            if ("Session not found".equals(e.getMessage())) {
                Logs.info(LOG_PREFIX + e.getMessage());
            } else {
                Logs.error(LOG_PREFIX + ERROR_RETRIEVING_SESSION_MESSAGE, e);
            }
        } catch (Exception e) {
            Logs.error(LOG_PREFIX + ERROR_RETRIEVING_SESSION_MESSAGE, e);
        }
    }

    /**
     * Clear all OAuth tokens on all servers.
     */
    public void clearAllOAuthTokens() {
        // Each server has its own try, so a failing database is logged and the remaining servers
        // are still cleared.
        for (SyncRecord server : getServers()) {
            try {
                Logs.debug(LOG_PREFIX + "Deleting user OAuth tokens from server url=" + server.getUrl());
                DatabaseHelper db = getDatabaseById(Integer.toString(server.getId()));
                db.deleteAllOAuthTokens();
            } catch (Exception e) {
                Logs.error(LOG_PREFIX + ERROR_ACCESS_USER_DATABASE_MESSAGE + server.getId(), e);
            }
        }
    }

    /**
     * Marks the user as the active session of the session server
     *
     * @param personNum person number of the user
     */
    public void setSessionUser(String personNum) {
        getCurrentUserDatabase().updateSession(personNum);
    }

    /**
     * Gets the transfer MRU of the active session's user
     *
     * @return transfer MRU
     */
    public String getTransferMru() {
        // There is no try here. Without a session server, the IllegalStateException reaches the
        // caller, and the same applies to the other active-session methods that lack a catch.
        OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();

        return getCurrentUserDatabase().getTransferMru(offlineRequest.getPersonNum(), "");
    }

    /*
     **** OFFLINE USER DATA
     */

    /**
     * Save user
     *
     * @param offlineRequest user to save
     */
    public void saveUser(OfflineRequest offlineRequest) {
        getCurrentUserDatabase().addOrUpdateUser(offlineRequest);
    }

    /**
     * Update a punch
     *
     * @param offlinePunch to save
     */
    public void updatePunch(OfflinePunch offlinePunch) {
        getCurrentUserDatabase().updatePunch(offlinePunch);
    }

    /**
     * Save a punch of the active session's user
     *
     * @param punchTime    time of the punch
     * @param punchUptime  device uptime at the punch
     * @param verified     whether the punch time is verified
     * @param location     location in json
     * @param transfer     transfer in json
     * @param mealOverride whether a meal break is overridden
     * @param punchJson    punch in json
     */
    public void savePunch(
            long punchTime,
            long punchUptime,
            boolean verified,
            String location,
            String transfer,
            boolean mealOverride,
            String punchJson
    ) {
        // The punch is stored under the active session user's person number.
        OfflineRequest current = getCurrentUserDatabase().getActiveSession();

        getCurrentUserDatabase().insertPunch(
                current.getPersonNum(),
                punchTime,
                punchUptime,
                verified,
                location,
                transfer,
                mealOverride,
                punchJson
        );
    }

    /**
     * Sets the FACP of the active session's user
     *
     * @param facp that needs to be set
     */
    public void setFacp(String facp) {
        OfflineRequest current = getCurrentUserDatabase().getActiveSession();
        getCurrentUserDatabase().putFacpValue(current.getPersonNum(), facp);
    }

    /**
     * Save the last punch timestamp
     *
     * @param lastPunchTs request
     */
    public void setLastPunchTs(String lastPunchTs) {
        OfflineRequest current = getCurrentUserDatabase().getActiveSession();

        getCurrentUserDatabase().putLastPunchTs(current.getPersonNum(), lastPunchTs);
    }

    /**
     * Get the last punch timestamp
     *
     * @return String value
     */
    public String getLastPunchTs() {
        OfflineRequest current = getCurrentUserDatabase().getActiveSession();

        return getCurrentUserDatabase().getLastPunchTs(current.getPersonNum(), "");
    }

    /**
     * Save a user setting as a temp value
     *
     * @param key   of the user setting
     * @param value of the user setting
     */
    public void putUserPreference(String key, String value) {
        OfflineRequest current = getCurrentUserDatabase().getActiveSession();
        getCurrentUserDatabase().putCacheValue(current.getPersonNum(), key, value);
    }

    /**
     * Looks up the offline punches of the active session's user
     *
     * @return offline punches of the user
     */
    @NonNull
    public OfflinePunchList getCurrentUserPunches() {
        OfflineRequest current = getCurrentUserDatabase().getActiveSession();
        return lookupPunches(getCurrentUserDatabase(), current);
    }

    /**
     * lookup user based on server and user
     *
     * @param server         of user to find
     * @param offlineRequest user to find
     * @return offline punches of the user
     */
    @NonNull
    public OfflinePunchList getUserPunchesForServer(@NonNull SyncRecord server, @NonNull OfflineRequest offlineRequest) {
        return lookupPunches(getDatabaseForServer(server), offlineRequest);
    }

    /**
     * Get all offline user based on requested types.  Defaulted to return all users.
     *
     * @param urlServer server url, or null/empty for all servers
     * @param dataType  of user to find
     * @return offlineusers
     */
    @NonNull
    public List<OfflineRequest> getUsersByType(@Nullable String urlServer, String dataType) {
        // The list starts empty, so unknown types, unknown servers and failures all return an
        // empty list, never null.
        List<OfflineRequest> offlineRequests = new ArrayList<>();

        // When no server is given, dataType is ignored and every user of every server is returned.
        if (urlServer == null || urlServer.isEmpty()) {
            offlineRequests = loadAllUsers();
        } else {
            //Search the supplied server for users
            String serverId = getDataHelper().getServerIdAsString(urlServer);
            // An id of "-1" is treated as no such server, and the empty list is returned.
            if (!serverId.equals(Integer.toString(ServerDatabase.INVALID_ID))) {
                try {
                    // A switch on a String throws NullPointerException for a null dataType. The
                    // catch below logs it and the empty list is returned.
                    switch (dataType) {
                        case ALL_USERNAMES_KEY:
                            offlineRequests = getDatabaseById(serverId).getAllUsers();
                            break;
                        case OFFLINE_USERS_KEY:
                            offlineRequests = getDatabaseById(serverId).getOfflineUsers();
                            break;
                        case OFFLINE_PUNCH_KEY:
                            offlineRequests = getDatabaseById(serverId).getUsersWithPunches();
                            break;
                        default:
                            Logs.info(LOG_PREFIX + "No valid data type to search for users with");
                            break;
                    }
                } catch (Exception e) {
                    Logs.error(LOG_PREFIX + ERROR_ACCESS_USER_DATABASE_MESSAGE + serverId, e);
                }
            }
        }
        return offlineRequests;
    }

    /**
     * remove the active session's user's punches
     */
    public void removeCurrentUserPunches() {
        OfflineRequest current = getCurrentUserDatabase().getActiveSession();
        removePunches(getCurrentUserDatabase(), current);
    }

    /**
     * remove a user's punches based on server and key
     *
     * @param server of user to remove
     * @param offlineRequest    of user to remove
     */
    public void removeUserPunchesForServer(@NonNull SyncRecord server, @NonNull OfflineRequest offlineRequest) {
        removePunches(getDatabaseForServer(server), offlineRequest);
    }

    /**
     * Set reboot flag on all Users
     */
    public void setRebootFlagForUsers() {
        // Each server has its own try, so one failing database does not stop the others from being
        // marked.
        for (SyncRecord server : getServers()) {
            try {
                Logs.debug(LOG_PREFIX + "Setting reboot flag for server url=" + server.getUrl());
                DatabaseHelper db = getDatabaseById(Integer.toString(server.getId()));
                db.markAllPunchesRebooted();
            } catch (Exception e) {
                Logs.error(LOG_PREFIX + ERROR_ACCESS_USER_DATABASE_MESSAGE + server.getId(), e);
            }
        }
    }

    public OfflineRequest getUserByName(String userName) {
        return getCurrentUserDatabase().getUserByName(userName);
    }

    @NonNull
    private OfflinePunchList lookupPunches(@NonNull DatabaseHelper db, @NonNull OfflineRequest offlineRequest) {
        // Users are keyed by their person number in the per-server database.
        return db.getOfflinePunches(offlineRequest.getPersonNum());
    }

    private void removePunches(@NonNull DatabaseHelper db, @NonNull OfflineRequest offlineRequest) {
        db.deleteOfflinePunchesForUser(offlineRequest.getPersonNum());
    }

    /**
     * Loads all offline users for all servers
     */
    private List<OfflineRequest> loadAllUsers() {
        List<OfflineRequest> offlineRequests = new ArrayList<>();

        // A server whose database fails is skipped after logging, so the result can be partial.
        for (SyncRecord server : getServers()) {
            try {
                Logs.debug(LOG_PREFIX + "Getting users from server url=" + server.getUrl());
                DatabaseHelper db = getDatabaseById(Integer.toString(server.getId()));
                List<OfflineRequest> serverOfflineRequests = db.getAllUsers();

                offlineRequests.addAll(serverOfflineRequests);
            } catch (Exception e) {
                Logs.error(LOG_PREFIX + ERROR_ACCESS_USER_DATABASE_MESSAGE + server.getId(), e);
            }
        }

        return offlineRequests;
    }

    public DatabaseHelper getDatabaseForServer(@NonNull SyncRecord server) {
        return getDatabaseById(Integer.toString(server.getId()));
    }

    public int getPushPrimerCount() {
        // The count defaults to 1 when there is no session, on any error, or when the stored count
        // is -1.
        int responseCount = 1;

        try {
            OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();

            int pushnotificationCountAttempt = getCurrentUserDatabase().getPushPrimerCount(offlineRequest.getPersonNum());

            if (pushnotificationCountAttempt != -1) {
                responseCount = pushnotificationCountAttempt;
            }
        } catch (Exception e) {
            Logs.error(LOG_PREFIX + "Error getting the push notification primer count", e);
        }

        return responseCount;
    }

    public void setPushPrimerCount(int pushNotiifcationsPrimerCount) {
        // Without a session server, or on any error, the count is logged and not saved.
        try {
            OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();
            getCurrentUserDatabase().addOrUpdatePushPrimerCount(offlineRequest.getPersonNum(), pushNotiifcationsPrimerCount);
        } catch (Exception e) {
            Logs.error(LOG_PREFIX + "Error saving the push notification primer count", e);
        }
    }

    /*
     **** SERVER DATA
     */

    /**
     * Save server settings
     *
     * @param server to save
     */
    public void saveServer(SyncRecord server) {
        getDataHelper().addOrUpdateServer(server);
    }

    public void deleteRealmAndOAuth(String realm) {
        getDataHelper().deleteRealmAndOAuth(realm);
    }

    public void deleteDevicePushTokenResourceId() {
        SyncRecord session = getDataHelper().getSessionServer();
        // Without a session server, nothing is deleted.
        if (session != null) {
            getDataHelper().deleteDevicePushTokenResourceId(session.getId());
        }
    }

    /**
     * Sets the offline bundle path for the active server
     *
     * @param offlineBundlePath offline bundle path
     */
    public void updateOfflineBundlePath(String offlineBundlePath) {
        SyncRecord session = getDataHelper().getSessionServer();
        // Like the other session-guarded setters below, this writes nothing when there is no
        // session server and gives no sign of it.
        if (session != null) {
            getDataHelper().updateOfflineBundlePath(session.getUrl(), offlineBundlePath);
        }
    }

    /**
     * Gets the credentials for an app key
     *
     * @param appKey server credential value
     * @return credentials
     */
    @NonNull
    public OAuthCredentialBean getServerCredentials(@Nullable String appKey) {
        return getDataHelper().getRealmAndOAuth(appKey);
    }

    /**
     * Sets the credentials for the active server
     *
     * @param appKey      server credential value
     * @param credentials employee credential value
     */
    public void setServerCredentials(@NonNull String appKey, @NonNull OAuthCredentialBean credentials) {
        SyncRecord session = getDataHelper().getSessionServer();
        if (session != null) {
            // The credentials are bound to the session server's code and creation time, not to the
            // server that appKey maps to.
            getDataHelper().updateRealmAndOAuth(session.getId(), appKey, credentials, session.getLastLoginTime());
        }
    }

    public void setDevicePushTokenResourceId(String resourceId) {
        SyncRecord session = getDataHelper().getSessionServer();
        if (session != null) {
            getDataHelper().addOrUpdateDevicePushTokenResourceId(session.getId(), resourceId);
        }
    }

    public void setServerTimestamps(long serverTimeAtLogin, long deviceUptimeAtLogin) {
        SyncRecord session = getDataHelper().getSessionServer();
        if (session != null) {
            getDataHelper().updateServerTimeAtLogin(session.getUrl(), serverTimeAtLogin, deviceUptimeAtLogin);
        }
    }

    public void setTransferMru(String transferMru) {
        OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();
        getCurrentUserDatabase().putTransferMru(offlineRequest.getPersonNum(), transferMru);
    }

    /**
     * Marks the server as the session server
     *
     * @param serverUrl url of the server
     */
    public void setSessionServer(String serverUrl) {
        getDataHelper().updateSession(serverUrl);
    }

    /**
     * Sets the reboot flag to true for all servers
     */
    public void setRebootFlagForAllServers() {
        // There is no per-server try here, unlike setRebootFlagForUsers, so an exception stops the
        // loop for the remaining servers.
        for (SyncRecord server : getServers()) {
            Logs.debug(LOG_PREFIX + "Setting reboot flag for server url=" + server.getUrl());
            getDataHelper().updateRebootFlag(server.getUrl(), true);
        }
    }

    public void updateLastLoginTime(long lastLoginTime) {
        RegionRecord sessionInfo = getSessionInfo();

        // Only when both server url and full session url are non-null are the server's login time and the user's
        // token expiry both updated; otherwise neither is.
        if (sessionInfo.getServerUrl() != null && sessionInfo.getFullSessionUrl() != null) {
            getDataHelper().updateLastLoginTime(sessionInfo.getServerUrl(), lastLoginTime);

            getCurrentUserDatabase().updateLastLoginTime(sessionInfo.getPersonNum(), lastLoginTime);
        }
    }

    /**
     * Resets the reboot flag to false for Server
     */
    public void clearRebootFlag() {

        // Only the session server's flag is reset; other servers keep theirs.
        SyncRecord session = getDataHelper().getSessionServer();
        if (session != null) {
            Logs.debug(LOG_PREFIX + "Resetting reboot flag for server url=" + session.getUrl());
            getDataHelper().updateRebootFlag(session.getUrl(), false);
        }
    }

    /*
     **** SESSION
     */

    public void setSecureAppHeaderAllowed(int serverId, boolean isAllowed) {
        getDataHelper().setSecureAppHeaderAllowed(serverId, isAllowed);
    }

    /**
     * Sets active server in device properties
     *
     * @param fullSessionUrl to set as active server
     */
    public void updateFullSessionUrl(String fullSessionUrl) {
        getDataHelper().updateFullSessionUrl(fullSessionUrl);
    }

    /**
     * Gets server by realm
     *
     * @param realm of server to fetch
     * @return SyncRecord
     */
    @NonNull
    public SyncRecord getServerByRealm(String realm) {
        return getDataHelper().getServerByRealm(realm);
    }

    /**
     * Gets server by URL
     *
     * @param serverUrl of server to find
     * @return SyncRecord or null
     */
    @Nullable
    public SyncRecord findServerByUrl(@NonNull String serverUrl) {
        return getDataHelper().getServerByUrlRecord(serverUrl);
    }

    /**
     * Gets RegionRecord which was used to login
     *
     * @return session information
     */
    @NonNull
    public RegionRecord getSessionInfo() {
        RegionRecord info = new RegionRecord();

        try {
            // Get server information (server name, alias, etc)
            SyncRecord session = getDataHelper().getSessionServer();
            // getCurrentUserDatabase throws when session is null, so the session getters below
            // never run on null.
            OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();

            info.setServerUrl(session.getUrl());
            info.setFullSessionUrl(session.getFullSessionUrl());
            info.setPersonNum(offlineRequest.getPersonNum());
            info.setUserName(offlineRequest.getUserName());
            info.setOfflineUser(offlineRequest.isOfflineUser());
            info.setPersonName(offlineRequest.getPersonName());
            info.setJson(offlineRequest.getJson());

        } catch (IllegalStateException e) {
            if ("Session not found".equals(e.getMessage())) {
                Logs.info(LOG_PREFIX + e.getMessage());
            } else {
                Logs.error(LOG_PREFIX + ERROR_RETRIEVING_SESSION_MESSAGE, e);
            }
            // On failure a fresh RegionRecord replaces any fields already set, so callers never
            // see a half-filled record.
            info = new RegionRecord();
        } catch (Exception e) {
            Logs.error(LOG_PREFIX + ERROR_RETRIEVING_SESSION_MESSAGE, e);
            info = new RegionRecord();
        }

        return info;
    }

    public List<SyncRecord> getServers() {
        return getDataHelper().getAllServers();
    }

    public String getFacp() {
        OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();

        return getCurrentUserDatabase().getFacpValue(offlineRequest.getPersonNum(), "");
    }

    public String getUserValue(String key) {
        OfflineRequest offlineRequest = getCurrentUserDatabase().getActiveSession();
        String value = getCurrentUserDatabase().getCachedString(offlineRequest.getPersonNum(), key);
        // A missing cached value comes back as "", never null.
        return value == null ? "" : value;
    }

    /**
     * Finds server as specified by URL
     *
     * @param serverUrl to find
     * @return OfflineRequest or null
     */
    public OfflineRequest getLastLoggedInUser(String serverUrl) {
        // A null or empty url, or a server id of "-1", returns null.
        if (serverUrl != null && !serverUrl.isEmpty()) {
            String serverId = getDataHelper().getServerIdAsString(serverUrl);
            if (!serverId.equals(Integer.toString(ServerDatabase.INVALID_ID))) {
                DatabaseHelper database = getDatabaseById(serverId);
                return database.getLastLoggedInUser();
            }
        }
        return null;
    }

    /**
     * Return the currently active user database or throw exception if no user is active
     *
     * @return the currently active database
     */
    public DatabaseHelper getCurrentUserDatabase() throws IllegalStateException {
        SyncRecord session = getDataHelper().getSessionServer();

        if (session == null) {
            // clearSession and getSessionInfo match this exact message to log at info level
            // instead of error, so changing it changes their logging.
            throw new IllegalStateException("Session not found");
        }
        return getDatabaseForServer(session);
    }
}
