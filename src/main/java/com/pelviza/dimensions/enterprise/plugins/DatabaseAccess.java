/*
 * Serves as a Cordova plugin through which the web layer reads and writes app data. execute picks
 * setValue or getValues by action, and both map the command string through COMMAND_CODES to an int
 * code and switch on it. Each branch passes the work to the DatabaseManager singleton, the offline
 * punch store or uploader, or shared preferences, and most branches first require a valid session.
 * Both paths reset and then fill the shared resultStatus and resultMessage fields, which end up in
 * the returned JSON as status and msg. initCommandCodes must run before any lookup, and execute
 * calls it on every request.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.config.EmmConfig;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.punch.offline.OfflineRequest;
import com.pelviza.dimensions.enterprise.punch.offline.RegionRecord;
import com.pelviza.dimensions.enterprise.punch.offline.SyncRecord;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.logging.ServiceLocator;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadService;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploader;
import com.pelviza.dimensions.enterprise.offline.OfflineManager;
import com.pelviza.dimensions.enterprise.offline.TimeStamp;
import com.pelviza.dimensions.enterprise.offline2.OfflinePunchService;
import com.pelviza.dimensions.enterprise.offline2.OfflineStore;
import com.pelviza.dimensions.enterprise.util.DateFormatter;
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Database Access class is used to get and set values in the app
public class DatabaseAccess extends CordovaPlugin {

    /**
     * Each *_KEY string is a command name sent from JavaScript, and its paired *_CODE is the case
     * label it maps to through COMMAND_CODES. The codes serve as switch labels, so they must stay
     * distinct.
     */
    protected static final String GLOBAL_PROPERTY_KEY = "GLOBAL_PROPERTY";
    private static final int GLOBAL_PROPERTY_CODE = 11;
    protected static final String GLOBAL_PROPERTIES_KEY = "GLOBAL_PROPERTIES";
    private static final int GLOBAL_PROPERTIES_CODE = 12;
    protected static final String EMM_GET_CONFIG_DICT_KEY = "EMM_GET_CONFIG_DICT";
    private static final int EMM_GET_CONFIG_DICT_CODE = 13;

    protected static final String AUTO_UPLOAD_KEY = "OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD";
    private static final int AUTO_UPLOAD_CODE = 14;
    protected static final String REMINDERS_KEY = "OFFLINE_PUNCH_ALLOW_REMINDERS";
    private static final int REMINDERS_CODE = 15;
    protected static final String SAVE_SUCCESS_MESSAGE = "save successful";
    protected static final String SAVE_FAILED_MESSAGE = "save failed";
    protected static final String GET_SUCCESS_MESSAGE = "get successful";
    protected static final String GET_FAILED_MESSAGE = "get failed";
    private static final String SET_REJECTED_PREFIX = "cannot set with ";
    private static final String GET_REJECTED_PREFIX = "cannot get with ";
    private static final String SERVER_URL_KEY = "serverUrl";
    private static final String DATA_TYPE_KEY = "dataType";
    private static final String PERSON_NAME_KEY = "personName";
    private static final String USER_NAME_KEY = "userName";
    private static final String PERSON_ID_KEY = "personId";
    private static final String BADGE_NUMBER_KEY = "personBadgeNumber";
    private static final String OFFLINE_USER_KEY = "offlineUser";
    private static final String FULL_URL_KEY = "fullURL";
    private static final String MOBILE_EXTRAS_KEY = "mobileExtras";
    protected static final String FALCON_URL_KEY = "falconUrl";
    private static final String LOG_TAG = "DatabaseAccess::";
    /**
     * Marks a missing server time. serverTime starts at this value and keeps it when the login
     * payload has no usable serverTime, so the > NO_TIME_VALUE checks skip storing timestamps.
     */
    private static final long NO_TIME_VALUE = -1L;
    protected static final String CURRENT_SESSION_KEY = "CURRENT_SESSION";
    private static final int CURRENT_SESSION_CODE = 0;
    protected static final String GET_ALL_SERVER_URLS_KEY = "GET_ALL_SERVER_URLS";
    private static final int GET_ALL_SERVER_URLS_CODE = 1;
    protected static final String GET_ALL_USERNAMES_KEY = "GET_ALL_USERNAMES";
    private static final int GET_ALL_USERNAMES_CODE = 2;
    protected static final String FACP_KEY = "FACP";
    private static final int FACP_CODE = 3;
    protected static final String OFFLINE_PATH_KEY = "OFFLINE_PATH";
    private static final int OFFLINE_PATH_CODE = 4;
    protected static final String MRU_KEY = "MRU";
    private static final int MRU_CODE = 5;
    protected static final String LAST_PUNCH_TS_KEY = "LAST_PUNCH_TS";
    private static final int LAST_PUNCH_TS_CODE = 6;
    protected static final String STRING_PROPERTY_KEY = "STRING_PROPERTY";
    private static final int STRING_PROPERTY_CODE = 7;
    protected static final String SAVE_OFFLINE_PUNCH_KEY = "SAVE_OFFLINE_PUNCH";
    private static final int SAVE_OFFLINE_PUNCH_CODE = 8;
    protected static final String GET_OFFLINE_PUNCHES_KEY = "GET_OFFLINE_PUNCHES";
    private static final int GET_OFFLINE_PUNCHES_CODE = 9;
    protected static final String DELETE_OFFLINE_PUNCHES_KEY = "DELETE_OFFLINE_PUNCHES";
    private static final int DELETE_OFFLINE_PUNCHES_CODE = 10;
    /**
     * Filled once by initCommandCodes. It is static, so all plugin instances share the same map. A
     * command absent from it is rejected before either switch runs.
     */
    private static final Map<String, Integer> COMMAND_CODES = new HashMap();
    private DateFormatter timeFormatter;
    /**
     * Shared by setValue and getValues. Each call resets these at its start, a failing branch
     * overwrites them, and their final values become the status and msg of the returned message.
     */
    private Boolean resultStatus = Boolean.TRUE;
    private String resultMessage = "";

    private void setLastPunch(String stringValue) {
        databaseManager().setLastPunchTs(stringValue);
    }

    private void setOfflinePath(String stringValue) {
        databaseManager().updateOfflineBundlePath(stringValue);
    }

    /**
     * Expects a JSON session object, and an empty object ({}) clears the session instead.
     * personName, serverUrl, personId, offlineUser and mobileExtras are required: a missing one
     * throws JSONException before anything is stored. personBadgeNumber, fullURL and serverTime
     * are optional.
     */
    private void saveSession(String stringValue) throws JSONException {
        JSONObject jsonInboundObject = new JSONObject(stringValue);

        if (jsonInboundObject.length() > 0) {
            String userName;

            // userName falls back to personName both when the key is absent and when its value is
            // empty, so the user record takes its name from one of the two fields.
            try {
                userName = jsonInboundObject.getString("userName");

                if (userName.isEmpty()) {
                    Logs.info("DatabaseAccess::'userName' is empty, saving 'personName' as userName");
                    userName = jsonInboundObject.getString("personName");
                }
            } catch (JSONException e) {
                Logs.info("DatabaseAccess::No 'userName' found, saving 'personName' as userName");
                userName = jsonInboundObject.getString("personName");
            }

            String personName = jsonInboundObject.getString("personName");
            String serverUrl = jsonInboundObject.getString("serverUrl");
            String personId = jsonInboundObject.getString("personId");
            String badgeNumber = jsonInboundObject.optString("personBadgeNumber");
            boolean offlineUser = jsonInboundObject.getBoolean("offlineUser");
            String fullUrl = jsonInboundObject.optString("fullURL");
            long serverTime = NO_TIME_VALUE;
            long deviceUptime = SystemClock.elapsedRealtime();
            // getJSONObject throws when mobileExtras is missing or is not an object; the object is
            // later stored as its JSON text.
            JSONObject mobileExtrasJson = jsonInboundObject.getJSONObject(MOBILE_EXTRAS_KEY);
            try {
                // serverTime is scaled by 1000 before it is stored, so a value of 1500 becomes
                // 1500000. If the key is missing or is not a number, the exception is only logged
                // and serverTime stays NO_TIME_VALUE.
                serverTime = 1000L * jsonInboundObject.getLong("serverTime");
                Logs.debug(LOG_TAG + "Server time at login: " + timeFormatter().formatGmt(serverTime, true));
            } catch (JSONException e) {
                Logs.debug(LOG_TAG + e.getMessage());
            }
            // The server is stored and marked as the session server before the user is saved.
            // serverId is kept for the secure header flag below.
            final int serverId = saveServerAndGetId(serverUrl);
            databaseManager().setSessionServer(serverUrl);

            // Saves the server and user used for the session.
            saveServerTime(serverTime, deviceUptime);
            saveServerUrl(fullUrl);
            saveUserAndGetId(userName, personName, personId, badgeNumber, offlineUser, mobileExtrasJson.toString());
            databaseManager().setSessionUser(personId);
            saveLoginTime(serverTime);
            // The flag is read as a string global value, and only the text "true" in any case
            // enables secure headers for this server. It is cleared right after, so it applies to
            // this one login only.
            if (Boolean.parseBoolean(databaseManager().getValue("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER"))) {
                Logs.info(LOG_TAG + "Secure header generation allowed during headless auth for session server");
                databaseManager().setSecureAppHeaderAllowed(serverId, true);
            }
            databaseManager().clearValue("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER");
            databaseManager().setPushSenderId("");
        } else {
            this.clearSession();
        }
    }


    private void setTransferMru(String stringValue) {
        databaseManager().setTransferMru(stringValue);
    }

    /**
     * Handles every write command. The command must be a known key and the value non-null,
     * otherwise the result is save failed. stringKey is read only by the STRING_PROPERTY and
     * GLOBAL_PROPERTY branches. Returns {status, msg}.
     */
    private JSONObject setValue(String stringCommandType, String stringValue, String stringKey) throws JSONException {
        JSONObject message = new JSONObject();

        if (stringCommandType != null && COMMAND_CODES.containsKey(stringCommandType) && stringValue != null) {
            resultStatus = Boolean.TRUE;
            resultMessage = SAVE_SUCCESS_MESSAGE;
            Logs.debug(LOG_TAG + "Setting values. Command=" + stringCommandType + ", value=" + Logs.mask(stringValue) + ", key=" + stringKey);

            switch (COMMAND_CODES.get(stringCommandType)){
                case CURRENT_SESSION_CODE:
                    Logs.info(LOG_TAG + "Setting session");
                    // Any exception from saveSession, such as a missing required field, becomes
                    // save failed here instead of reaching the caller.
                    try {
                        if(stringValue.isEmpty()) {
                            stringValue = "{}"; // Calls clear session.
                        }
                        saveSession(stringValue);
                    }catch (Exception e){
                        resultStatus = Boolean.FALSE;
                        resultMessage = SAVE_FAILED_MESSAGE;
                        Logs.error(LOG_TAG + e.getMessage(), e);
                    }
                    break;
                // A read-only command sent to the write path is rejected with a message that names
                // it, for example "cannot set with GET_ALL_SERVER_URLS".
                case GET_ALL_SERVER_URLS_CODE:
                    Logs.info(LOG_TAG + "Setting all servers");
                    resultStatus = Boolean.FALSE;
                    resultMessage = SET_REJECTED_PREFIX + GET_ALL_SERVER_URLS_KEY;
                    break;
                case GET_ALL_USERNAMES_CODE:
                    Logs.info(LOG_TAG + "Setting all users");
                    resultStatus = Boolean.FALSE;
                    resultMessage = SET_REJECTED_PREFIX + GET_ALL_USERNAMES_KEY;
                    break;
                case FACP_CODE:
                    Logs.info(LOG_TAG + "Setting FACP");
                    // This branch and the data branches after it write only when getValidSession
                    // returns a session with user name, server URL and person number all set.
                    // Without one, nothing is stored and the result is save failed.
                    RegionRecord session = getValidSession();
                    if (session == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = SAVE_FAILED_MESSAGE;
                    } else {
                        saveFacp(stringValue);
                    }
                    break;
                case OFFLINE_PATH_CODE:
                    Logs.info(LOG_TAG + "Setting offline path");
                    RegionRecord session1 = getValidSession();
                    if (session1 == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = SAVE_FAILED_MESSAGE;
                    } else {
                        setOfflinePath(stringValue);
                    }
                    break;
                case MRU_CODE:
                    Logs.info(LOG_TAG + "Setting transfer MRU");
                    RegionRecord session2 = getValidSession();
                    if (session2 == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = SAVE_FAILED_MESSAGE;
                    } else {
                        setTransferMru(stringValue);
                    }
                    break;
                case LAST_PUNCH_TS_CODE:
                    Logs.info(LOG_TAG + "Setting last punch");
                    RegionRecord session3 = getValidSession();
                    if (session3 == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = SAVE_FAILED_MESSAGE;
                    } else {
                        setLastPunch(stringValue);
                    }
                    break;
                case STRING_PROPERTY_CODE :
                    Logs.info(LOG_TAG + "Setting string prop");
                    RegionRecord session4 = getValidSession();
                    if (session4 == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = SAVE_FAILED_MESSAGE;
                    } else {
                        // The preference key is stringKey, which only setStringPropertyValue
                        // supplies; the setStringValues and setObjectValues actions pass null
                        // here.
                        databaseManager().putUserPreference(stringKey, stringValue);
                    }
                    break;
                case SAVE_OFFLINE_PUNCH_CODE:
                    Logs.info(LOG_TAG + "Setting save offline punch");
                    RegionRecord session5 = getValidSession();
                    if(session5 == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = SAVE_FAILED_MESSAGE;
                    } else {
                        // saveOfflinePunch throws JSONException when the value is not a JSON
                        // object, and that exception propagates out of setValue to execute instead
                        // of setting a failure status.
                        saveOfflinePunch(stringValue);
                    }
                    break;
                case GET_OFFLINE_PUNCHES_CODE:
                    Logs.info(LOG_TAG + "Setting getOfflinePunch");
                    resultStatus = Boolean.FALSE;
                    resultMessage = SET_REJECTED_PREFIX + GET_OFFLINE_PUNCHES_KEY;
                    break;
                case DELETE_OFFLINE_PUNCHES_CODE :
                    Logs.info(LOG_TAG + "Setting delete offline punches");
                    RegionRecord session6 = getValidSession();
                    if(session6 == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = SAVE_FAILED_MESSAGE;
                    } else {
                        deleteOfflinePunches();
                    }
                    break;
                // Unlike the per-user branches, this needs no session, so it also works when no
                // one is logged in.
                case GLOBAL_PROPERTY_CODE:
                    Logs.info(LOG_TAG + "Setting global prop");
                    //Global property key: stringKey
                    //Global property value: stringValue
                    databaseManager().putValue(stringKey, stringValue);
                    break;
                case GLOBAL_PROPERTIES_CODE:
                    Logs.info(LOG_TAG + "Setting global properties");
                    //Not allowed
                    resultStatus = Boolean.FALSE;
                    resultMessage = SET_REJECTED_PREFIX + GLOBAL_PROPERTIES_KEY;
                    break;
                // Needs no session. The value is parsed with Boolean.parseBoolean, so anything
                // other than "true" in any case turns auto upload off.
                case AUTO_UPLOAD_CODE:
                    Logs.info(LOG_TAG + "Setting allow offline punches auto upload");
                    boolean enabled = Boolean.parseBoolean(stringValue);
                    punchUploader().setAutoUploadEnabled(enabled);
                    break;
                case REMINDERS_CODE:
                    Logs.info(LOG_TAG + "Setting allow offline punches reminders");
                    resultStatus = Boolean.FALSE;
                    resultMessage = SET_REJECTED_PREFIX + REMINDERS_KEY;
                    break;
                // Reached by a known command that has no write branch, such as
                // EMM_GET_CONFIG_DICT.
                default:
                    resultStatus = Boolean.FALSE;
                    resultMessage = SAVE_FAILED_MESSAGE;
            }
        } else {
            // default reject
            resultStatus = Boolean.FALSE;
            resultMessage = SAVE_FAILED_MESSAGE;
        }

        message.put("status", resultStatus);
        message.put("msg", resultMessage);

        return message;
    }

    /**
     * fullURL is optional and read through optString. When it is absent or empty, the stored full
     * session URL is left unchanged.
     */
    private void saveServerUrl(String fullUrl) {
        if (fullUrl.length() > 0) {
            databaseManager().updateFullSessionUrl(fullUrl);
        }
    }

    /**
     * Stores only a real server time, meaning anything above NO_TIME_VALUE, including 0. It pairs
     * that time with the device uptime read during the same parse. Afterwards it resets the
     * offline manager, which saveOfflinePunch later asks to resolve punch times.
     */
    private void saveServerTime(long serverTime, long uptime) {
        if (serverTime > NO_TIME_VALUE) {
            databaseManager().setServerTimestamps(serverTime, uptime);
            offlineManager().reset();
        }
    }

    /**
     * Uses the same scaled serverTime as saveServerTime and skips the update when no server time
     * was sent.
     */
    private void saveLoginTime(long serverTime) {
        if (serverTime > NO_TIME_VALUE) {
            databaseManager().updateLastLoginTime(serverTime);
        }
    }

    /**
     * Reuses the existing record for the URL when there is one and builds a new SyncRecord only
     * for an unknown URL, then saves either. If the second lookup finds nothing, getId throws
     * NullPointerException.
     */
    private int saveServerAndGetId(String serverUrl) {
        SyncRecord server;

        server = databaseManager().findServerByUrl(serverUrl);

        if (server == null) {
            server = new SyncRecord();
            server.setUrl(serverUrl);
        }

        databaseManager().saveServer(server);

        // Looks the server up again to read its stored id.
        return databaseManager().findServerByUrl(serverUrl).getId();
    }

    /**
     * Always builds a fresh OfflineRequest from the login fields, with mobileExtras as a JSON
     * string, and saves it. The id is read back by user name, so a failed lookup throws
     * NullPointerException.
     */
    private int saveUserAndGetId(String userName, String personName, String personId,
                                 String personBadgeNumber, boolean offlineUser, String mobileExtras) {
        OfflineRequest user = new OfflineRequest();

        user.setUserName(userName);
        user.setPersonNum(personId);
        user.setBadgeNumber(personBadgeNumber);
        user.setOfflineUser(offlineUser);
        user.setPersonName(personName);
        user.setJson(mobileExtras);

        databaseManager().saveUser(user);

        // Looks the user up again to read its stored id.
        return databaseManager().getUserByName(userName).getId();
    }

    private void clearSession() {
        databaseManager().clearSession();
    }

    /**
     * Removes the current user's stored punches first, then cancels pending uploads through a
     * newly created uploader.
     */
    private void deleteOfflinePunches() {
        databaseManager().removeCurrentUserPunches();

        punchUploader().cancelUploads();
    }

    /**
     * Builds a JSON array string with one object per stored server, holding serverUrl,
     * friendlyName and usageDate. usageDate is the last login time formatted in GMT. With no
     * servers the result is "[]".
     */
    private String getAllServerUrls() throws JSONException {
        List<SyncRecord> servers = databaseManager().getServers();
        JSONArray serversJson = new JSONArray();

        for (SyncRecord server : servers) {
            JSONObject serverJsonObject = new JSONObject();

            String usageDate = timeFormatter().formatGmt(server.getLastLoginTime(), false);

            serverJsonObject.put(SERVER_URL_KEY, server.getUrl());
            serverJsonObject.put("friendlyName", server.getDisplayName());
            serverJsonObject.put("usageDate", usageDate);
            serversJson.put(serverJsonObject);
        }

        return serversJson.toString();
    }

    /**
     * criteria must be a JSON object string, otherwise JSONException propagates. serverUrl and
     * dataType are optional and are passed on as empty strings when absent. Each user becomes an
     * object with personName, userName, personId and its parsed mobileExtras.
     */
    private String getAllUsers(String criteria) throws JSONException {
        JSONObject inboundCriteria = new JSONObject(criteria);
        String serverUrl = inboundCriteria.optString(SERVER_URL_KEY);
        String dataType = inboundCriteria.optString(DATA_TYPE_KEY);
        List<OfflineRequest> users = databaseManager().getUsersByType(serverUrl, dataType);
        JSONArray usersJson = new JSONArray();

        for (OfflineRequest user : users) {
            JSONObject userJsonObject = new JSONObject();

            userJsonObject.put(PERSON_NAME_KEY, user.getPersonName());
            userJsonObject.put(USER_NAME_KEY, user.getUserName());
            userJsonObject.put(PERSON_ID_KEY, user.getPersonNum());

            userJsonObject.put(MOBILE_EXTRAS_KEY, user.parseJson());
            usersJson.put(userJsonObject);
        }

        return usersJson.toString();
    }

    private String getFacp() {
        return databaseManager().getFacp();
    }

    /**
     * Only the keys of the inbound object matter; their values are ignored. For example,
     * {"A":1,"B":2} yields an object with keys A and B, each mapped to getGlobalProperty of that
     * key, and a null result becomes an empty string. Null input returns "{}".
     */
    private String getGlobalProperties(String jsonProperties) {
        JSONObject propertyValues = new JSONObject();

        if (jsonProperties != null) {
            try {
                JSONObject inboundObject = new JSONObject(jsonProperties);
                Iterator<String> keys = inboundObject.keys();

                // Gets value in the input and resets it the results object
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = this.getGlobalProperty(key);

                    if (value == null) {
                        value = "";
                    }

                    propertyValues.put(key, value);
                }
            } catch (JSONException e) {
                // If an error occurs, returns an empty object so it isn't null, which can cause JS failures.
                Logs.error(LOG_TAG + "Error trying to get properties, returning empty object", e);
                propertyValues = new JSONObject();
            }
        }

        return propertyValues.toString();
    }

    /**
     * Resolves a few keys from constants in code and all others from the database.
     * GLOBAL_SERVER_URL is moved once: if the falconUrl preference exists, its value is copied
     * into the database under that key and the preference is removed. Every later call then takes
     * the database branch.
     */
    private String getGlobalProperty(String key) {
        final String GET_APP_VERSION_KEY = "GLOBAL_APP_VERSION";
        final String GET_BUILD_TYPE_KEY = "GLOBAL_BUILD_TYPE";
        final String GET_IS_AUTOMATION_KEY = "GLOBAL_IS_AUTOMATION";

        SharedPreferences prefs = this.getPreferences();
        final String DEFAULT_STRING_VALUE = "";
        final String propertyValue;

        if(key.equals("GLOBAL_SERVER_URL") && prefs.contains(FALCON_URL_KEY)) {
            propertyValue = prefs.getString(FALCON_URL_KEY, DEFAULT_STRING_VALUE);
            // Saves the key to the database and removes the item in preference so it is never read again.
            databaseManager().putValue(key, propertyValue);
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(FALCON_URL_KEY);
            prefsEditor.apply();
        } else if (key.equals(GET_APP_VERSION_KEY)) {
            propertyValue = "2.05.03.0006";
        } else if (key.equals(GET_BUILD_TYPE_KEY)) {
            propertyValue = "release".toUpperCase();
        } else if (key.equals(GET_IS_AUTOMATION_KEY)) {
            propertyValue = Boolean.toString(false);
        } else {
            // Reads any other stored global property.
            propertyValue = databaseManager().getStringOrEmpty(key);
        }

        return propertyValue;
    }

    private String getLastPunch() {
        return databaseManager().getLastPunchTs();
    }

    private String getOfflinePath(String id) {
        return databaseManager().getOfflineBundleStoragePath(id);
    }

    /**
     * criteria must be a JSON object. serverTime is optional, and optLong gives 0 when it is
     * missing. The current user's punches are serialized through a new OfflinePunchService built
     * on each call.
     */
    private String getOfflinePunches(String criteria) throws JSONException {
        JSONObject inboundData = new JSONObject(criteria);

        long serverTime = inboundData.optLong("serverTime");
        final OfflineStore punchStore = offlineStore();

        return punchStore.getCurrentUserPunches(serverTime).toJson();
    }

    /**
     * A session counts as valid only if getSessionInfo returns one whose user name, server URL and
     * person number are all non-null. Any exception, including the NullPointerException when no
     * session is returned, is logged and yields null.
     */
    private RegionRecord getValidSession() {
        RegionRecord validSession;

        try {
            final RegionRecord session = databaseManager().getSessionInfo();
            if (null != session.getUserName() && null != session.getServerUrl() && null != session.getPersonNum()) {
                validSession = session;
            }else {
                validSession =null;
            }
        } catch (Exception e) {
            Logs.error("Error getting session", e);
            validSession = null;
        }

        return validSession;
    }

    private String getMru() {
        return databaseManager().getTransferMru();
    }

    /**
     * Handles every read command. A known command yields {command, value, status, msg}, while an
     * unknown or null one yields only {status, msg} with get failed. value stays empty when a
     * branch fails. The session is looked up once before the switch and used by the branches that
     * need it.
     */
    private JSONObject getValues(String stringCommandType, String criteria) throws JSONException {
        JSONObject message = new JSONObject();

        if (stringCommandType != null && COMMAND_CODES.containsKey(stringCommandType)) {
            resultStatus = Boolean.TRUE;
            resultMessage = GET_SUCCESS_MESSAGE;
            Logs.debug(LOG_TAG + "Getting values. Command=" + stringCommandType + ", criteria=" + criteria);
            final RegionRecord session = getValidSession();
            String value = "";

            switch (COMMAND_CODES.get(stringCommandType)){
                case CURRENT_SESSION_CODE:
                    Logs.info(LOG_TAG + "Getting session");
                    if(session == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = GET_FAILED_MESSAGE;
                    } else {
                        JSONObject sessionJson = new JSONObject();
                        sessionJson.put(SERVER_URL_KEY, session.getServerUrl());
                        sessionJson.put(PERSON_NAME_KEY, session.getPersonName());
                        sessionJson.put(USER_NAME_KEY, session.getUserName());
                        sessionJson.put(PERSON_ID_KEY, session.getPersonNum());
                        sessionJson.put(OFFLINE_USER_KEY, session.isOfflineUser());
                        sessionJson.put(MOBILE_EXTRAS_KEY, session.parseJson());
                        value = sessionJson.toString();
                    }
                    break;
                // The server and user lists need no session and are returned whether or not anyone
                // is logged in.
                case GET_ALL_SERVER_URLS_CODE:
                    Logs.info(LOG_TAG + "Getting all servers");
                    value = this.getAllServerUrls();
                    break;
                case GET_ALL_USERNAMES_CODE:
                    Logs.info(LOG_TAG + "Getting all users");
                    value = this.getAllUsers(criteria);
                    break;
                case FACP_CODE:
                    Logs.info(LOG_TAG + "Getting FACP");
                    if(session == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = GET_FAILED_MESSAGE;
                    } else {
                        value = getFacp();
                    }
                    break;
                // The path is looked up by the id in criteria without a session check. An empty
                // result is reported as get failed, and the empty value is still returned.
                case OFFLINE_PATH_CODE:
                    Logs.info(LOG_TAG + "Getting offline path");
                    value = getOfflinePath(criteria);
                    if(value.equals("")) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = GET_FAILED_MESSAGE;
                    }
                    break;
                case MRU_CODE:
                    Logs.info(LOG_TAG + "Getting transfer MRU");
                    if(session == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = GET_FAILED_MESSAGE;
                    } else {
                        value = getMru();
                    }
                    break;
                case LAST_PUNCH_TS_CODE:
                    Logs.info(LOG_TAG + "Getting last punch");
                    if(session == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = GET_FAILED_MESSAGE;
                    } else {
                        value = getLastPunch();
                    }
                    break;
                case STRING_PROPERTY_CODE :
                    Logs.info(LOG_TAG + "Getting string prop");
                    RegionRecord session1 = getValidSession();
                    if (session1 == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = GET_FAILED_MESSAGE;
                    } else {
                        // Here criteria is the preference key, not a JSON object.
                        value = databaseManager().getUserValue(criteria);
                    }
                    break;
                case SAVE_OFFLINE_PUNCH_CODE:
                    Logs.info(LOG_TAG + "Getting save offline punch");
                    resultStatus = Boolean.FALSE;
                    resultMessage = GET_REJECTED_PREFIX + SAVE_OFFLINE_PUNCH_KEY;
                    break;
                case GET_OFFLINE_PUNCHES_CODE:
                    Logs.info(LOG_TAG + "Getting offline punches");
                    RegionRecord session2 = getValidSession();
                    if(session2 == null) {
                        resultStatus = Boolean.FALSE;
                        resultMessage = GET_FAILED_MESSAGE;
                    } else {
                        value = getOfflinePunches(criteria);
                    }
                    break;
                case DELETE_OFFLINE_PUNCHES_CODE :
                    Logs.info(LOG_TAG + "Getting delete offline punches");
                    resultStatus = Boolean.FALSE;
                    resultMessage = GET_REJECTED_PREFIX + DELETE_OFFLINE_PUNCHES_KEY;
                    break;
                case GLOBAL_PROPERTY_CODE:
                    Logs.info(LOG_TAG + "Getting global property");
                    //Global property key: criteria
                    value = getGlobalProperty(criteria);
                    break;
                case GLOBAL_PROPERTIES_CODE:
                    Logs.info(LOG_TAG + "Getting global properties");
                    // criteria: JSON object whose keys are the requested global property keys
                    // Returns an object holding the value of each requested property key.
                    // If the property key is not found, the entry is returned with a blank value.
                    value = getGlobalProperties(criteria);
                    break;
                case EMM_GET_CONFIG_DICT_CODE:
                    Logs.info(LOG_TAG + "Getting global property " + EMM_GET_CONFIG_DICT_KEY);
                    // Reads the global property named by EmmConfig.keys.getPrefsName() through
                    // getGlobalProperty, so the same constants and database lookup apply.
                    value = getGlobalProperty(EmmConfig.keys.getPrefsName());
                    break;
                case AUTO_UPLOAD_CODE:
                    Logs.info(LOG_TAG + "Getting allow offline punches");
                    // The flag is returned as the text "true" or "false", not as a JSON boolean.
                    value = Boolean.toString(punchUploader().isAutoUploadEnabled());
                    break;
                case REMINDERS_CODE:
                    Logs.info(LOG_TAG + "Getting allow offline punches reminders");
                    resultStatus = Boolean.FALSE;
                    resultMessage = GET_REJECTED_PREFIX + REMINDERS_KEY;
                    break;
                default:
                    resultStatus = Boolean.FALSE;
                    resultMessage = GET_FAILED_MESSAGE;
            }

            message.put("command", stringCommandType);
            message.put("value", value);
        } else {
            // default reject
            resultStatus = Boolean.FALSE;
            resultMessage =  GET_FAILED_MESSAGE;
        }

        message.put("status", resultStatus);
        message.put("msg", resultMessage);

        return message;
    }

    /**
     * Fills the map only while it is empty, so calling it on every execute costs one check after
     * the first time. A new command needs an entry here as well as branches in setValue and
     * getValues; without the entry it is rejected as unknown.
     */
    private void initCommandCodes() {
        if(COMMAND_CODES.isEmpty()) {
            COMMAND_CODES.put(CURRENT_SESSION_KEY, CURRENT_SESSION_CODE);
            COMMAND_CODES.put(GET_ALL_SERVER_URLS_KEY, GET_ALL_SERVER_URLS_CODE);
            COMMAND_CODES.put(GET_ALL_USERNAMES_KEY, GET_ALL_USERNAMES_CODE);
            COMMAND_CODES.put(FACP_KEY, FACP_CODE);
            COMMAND_CODES.put(OFFLINE_PATH_KEY, OFFLINE_PATH_CODE);
            COMMAND_CODES.put(MRU_KEY, MRU_CODE);
            COMMAND_CODES.put(LAST_PUNCH_TS_KEY, LAST_PUNCH_TS_CODE);
            COMMAND_CODES.put(STRING_PROPERTY_KEY, STRING_PROPERTY_CODE);
            COMMAND_CODES.put(SAVE_OFFLINE_PUNCH_KEY, SAVE_OFFLINE_PUNCH_CODE);
            COMMAND_CODES.put(GET_OFFLINE_PUNCHES_KEY, GET_OFFLINE_PUNCHES_CODE);
            COMMAND_CODES.put(DELETE_OFFLINE_PUNCHES_KEY, DELETE_OFFLINE_PUNCHES_CODE);
            COMMAND_CODES.put(GLOBAL_PROPERTY_KEY, GLOBAL_PROPERTY_CODE);
            COMMAND_CODES.put(GLOBAL_PROPERTIES_KEY, GLOBAL_PROPERTIES_CODE);
            COMMAND_CODES.put(EMM_GET_CONFIG_DICT_KEY, EMM_GET_CONFIG_DICT_CODE);
            COMMAND_CODES.put(AUTO_UPLOAD_KEY, AUTO_UPLOAD_CODE);
            COMMAND_CODES.put(REMINDERS_KEY, REMINDERS_CODE);
        }
    }

    /**
     * The value must be a JSON object holding punchXferJson. A missing or malformed punchXferJson
     * is only logged, and the punch is still saved with no geolocation, no transfer and
     * isCancelDeduct false. The raw punchXferJson is stored alongside the extracted fields.
     */
    private void saveOfflinePunch(String criteria) throws JSONException {
        JSONObject inboundData = new JSONObject(criteria);
        String punchXferJson = inboundData.optString("punchXferJson");

        boolean isCancelDeduct = false;
        String punchGeoLocation = "";
        String transfer = "";

        // Reads geolocation, transfer and cancel-deduct flag from punchXferJson.
        try {
            JSONObject punchJson = new JSONObject(punchXferJson);
            punchGeoLocation = punchJson.optString("punchGeoLocation");
            transfer = punchJson.optString("transfer");
            isCancelDeduct = punchJson.optBoolean("isCancelDeduct");
        } catch (final Exception e) {
            Logs.error(LOG_TAG + "Issue parsing punch body.", e);
        }

        // The punch time does not come from the web layer. The offline manager resolves it from
        // the current uptime, and the verified flag records whether it was derived from server
        // time. An upload is requested only after the punch has been saved.
        final long deviceUptime = SystemClock.elapsedRealtime();
        final TimeStamp timeStamp = offlineManager().resolveTimeStamp(deviceUptime);
        final long punchTime = timeStamp.getTime();
        final boolean punchTimeVerified = timeStamp.isFromServerTime();
        Logs.debug(LOG_TAG + "Storing punch: punchTime=" + timeFormatter().formatLocal(punchTime, false) + ", verified=" + punchTimeVerified);
        databaseManager().savePunch(punchTime, deviceUptime, punchTimeVerified, punchGeoLocation, transfer, isCancelDeduct, punchXferJson);
        punchUploader().requestUpload();
    }

    private void saveFacp(String criteria) {
        databaseManager().setFacp(criteria);
    }

    /**
     * Executes the request.
     *
     * @param action The action to execute.
     * @param args The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Returning {@code true} indicates the action is valid; {@code false} otherwise.
     * @throws JSONException if a required argument is missing.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Runs before any action so that COMMAND_CODES is filled before setValue or getValues look
        // up a command.
        initCommandCodes();

        // Every handled action reports PluginResult status OK, and success or failure travels in
        // the status field of the JSON result. args.getString(0) throws JSONException when the
        // command is missing, and optString(1) passes an empty string for a missing value. The key
        // is null on this path.
        if (action.equals("setStringValues") || action.equals("setObjectValues")) {
            final JSONObject result = setValue(args.getString(0), args.optString(1), null);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
            return true;
        }
        else if (action.equals("getStringValues") || action.equals("getStringPropertyValue")) {
            JSONObject result = getValues(args.getString(0), args.optString(1));
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
            return true;
        }
        else if (action.equals("getObjectValues")) {
            JSONObject result = getValues(args.getString(0), args.optString(1));
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
            return true;
        }
        else if (action.equals("setStringPropertyValue")) {
            final String commandType = args.getString(0);
            final String key = args.getString(1);
            final String value = args.getString(2);
            final JSONObject resultObject = setValue(commandType, value, key);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultObject));
            return true;
        }

        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

    protected DatabaseManager databaseManager() {
        return DatabaseManager.getInstance();
    }

    /**
     * Created on first use and kept for the life of this plugin instance.
     */
    protected DateFormatter timeFormatter() {
        if (timeFormatter == null) {
            timeFormatter = new DateFormatter();
        }

        return timeFormatter;
    }

    /**
     * Reads the app's default shared preferences, which getGlobalProperty uses for the one-time
     * falconUrl move.
     */
    protected SharedPreferences getPreferences() {
        final Context context = WFDimensions.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return OfflineManager
     */
    protected OfflineManager offlineManager() {
        return OfflineManager.getInstance();
    }

    /**
     * Returns the offline store.
     *
     * @return The offline store.
     */
    protected OfflineStore offlineStore() {
        // Builds a new OfflinePunchService on each call from the current singletons and this
        // plugin's formatter.
        return new OfflinePunchService(databaseManager(), offlineManager(), timeFormatter());
    }

    protected OfflinePunchUploader punchUploader() {
        // Creates a new upload service on each call, bound to WorkManager for the app context and
        // to the shared DatabaseManager.
        return new OfflinePunchUploadService(WorkManager.getInstance(WFDimensions.getInstance()), databaseManager());
    }

    /**
     * Provides the secure header generator for this app.
     * @return SecureHeaderGenerator
     */
    protected SecureHeaderGenerator getHeaderBuilder() {
        return getResourceFactory().createSecureHeader(ServiceLocator.getLogger(), "UKGDimensions");
    }

    protected ResourceFactory getResourceFactory() {
        return ResourceFactory.Companion.getInstance();
    }
}
