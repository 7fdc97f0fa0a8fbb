package com.pelviza.dimensions.enterprise.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.WorkManager;

import com.adp.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.notification.action.NotificationActionStarter;
import com.pelviza.dimensions.enterprise.auth.extended.ExtendedAuthHandler;
import com.pelviza.dimensions.enterprise.auth.starter.AuthStarter;
import com.pelviza.dimensions.enterprise.config.EmmConfig;
import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.logging.Logger;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.logging.ServiceLocator;
import com.pelviza.dimensions.enterprise.notification.event.threads.EventThreadLauncher;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadService;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploader;
import com.pelviza.dimensions.enterprise.database.AutomationHelper;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.punch.offline.OfflineRequest;
import com.pelviza.dimensions.enterprise.punch.offline.RegionRecord;
import com.pelviza.dimensions.enterprise.util.NotificationStore;
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for "performCommand" calls carrying a JSON command with type (READ or WRITE),
 * action and optional value. Only allowlisted actions run, and each accepted call answers through
 * the callback with command, status and msg.
 */
public class Utilities extends CordovaPlugin {

  protected static final String WRITE_SUCCESS_MSG = "write successful";
  protected static final String WRITE_FAILED_MSG = "write failed";
  protected static final String WRITE_NO_SESSION_MSG = "write failed, no session";
  protected static final String READ_SUCCESS_MSG = "read successful";
  protected static final String READ_FAILED_MSG = "read failed";
  protected static final String READ_NO_SESSION_MSG = "read failed, no session";
  protected static final String WRONG_ARGUMENTS_MSG = "Wrong command arguments";
  protected static final String READ_TYPE = "READ";
  protected static final String WRITE_TYPE = "WRITE";
  protected static final String TYPE_KEY = "type";
  protected static final String ACTION_KEY = "action";
  protected static final String VALUE_KEY = "value";
  protected static final String COMMAND_KEY = "command";
  protected static final String VALUE_ALT_KEY = "value";
  protected static final String STATUS_KEY = "status";
  protected static final String MSG_KEY = "msg";
  protected static final String APP_REVIEW_REQUESTED_KEY = "appReviewRequested";
  protected static final String LAST_REQUEST_DATE_KEY = "lastRequestDate";
  protected static final String AUTO_UPLOAD_OPTION = "AUTO_UPLOAD";
  private static final int MIN_TRACE_LENGTH = 4;
  private static final String LOG_PREFIX = "Utilities::";
  protected static final String OAUTH_ID_KEY = "oauthId";
  protected static final String OAUTH_SECRET_KEY = "oauthSecret";
  protected static final String DEVELOPER_NAME_KEY = "developerName";
  protected static final String HAS_OIDC_KEY = "hasOIDC";
  protected static final String DEVICE_INFO_ACTION = "DEVICE_INFO";
  protected static final String GET_TRACE_MENU_OPTIONS_ACTION = "GET_TRACE_MENU_OPTIONS";
  protected static final String CAN_SHOW_OPTIN_DIALOG_ACTION = "CAN_SHOW_OPTIN_DIALOG";
  protected static final String APP_RESUME_ACTION = "APP_RESUME";
  protected static final String APP_PAUSE_ACTION = "APP_PAUSE";
  protected static final String PUSH_PAYLOAD_ACTION = "PUSH_PAYLOAD";
  protected static final String EXTENDED_AUTH_CHECK_ACTION = "EXTENDED_AUTH_CHECK";
  protected static final String CLEAR_ALL_TOKENS_ACTION = "CLEAR_ALL_TOKENS";
  protected static final String OIDC_AUTH_CHECK_ACTION = "OIDC_AUTH_CHECK";
  protected static final String SECURE_APP_HEADER_ACTION = "SECURE_APP_HEADER";
  protected static final String GET_OFFLINE_PUNCH_MENU_OPTIONS_ACTION = "GET_OFFLINE_PUNCH_MENU_OPTIONS";
  protected static final String START_TRACE_ACTION = "START_TRACE";
  protected static final String STOP_TRACE_ACTION = "STOP_TRACE";
  protected static final String SHARE_TRACE_ACTION = "SHARE_TRACE";
  protected static final String CORDOVA_LOG_WRITE_ACTION = "CORDOVA_LOG_WRITE";
  protected static final String SENDER_ID_ACTION = "SENDER_ID";
  protected static final String NAVIGATE_TO_SYSTEM_SETTINGS_ACTION = "NAVIGATE_TO_SYSTEM_SETTINGS";
  protected static final String AUTH_ACTION = "AUTH";
  protected static final String AUTOMATION_ACTION = "AUTOMATION";
  private static final List<String> READ_COMMANDS = new ArrayList<>();
  private static final List<String> WRITE_COMMANDS = new ArrayList<>();
  private Boolean success = true;
  private String resultMessage = "";

  /**
   * Retrieves the stored notification action payload and clears it from storage.
   *
   * @return The stored notification action payload
   */
  private String consumeNotificationActionPayload() {
    DatabaseManager manager = getDatabase();

    // Read then removed, so the payload reaches web at most once.
    String payload = manager.getValue("NOTIFICATION_ACTION_PAYLOAD");
    manager.clearValue("NOTIFICATION_ACTION_PAYLOAD");

    return payload;
  }

  /**
   * Creates a secure header with the input hash
   *
   * @param hash The string hash to process
   * @return A secure payload to be used as a header
   */
  private String computeSecureHeader(String hash) {
    String result = "";
    DatabaseManager database = getDatabase();
    SecureHeaderGenerator headerBuilder = getHeaderBuilder();
    boolean isOrganizationalDevice = false;

    // The allow flag is stored before the hash is checked, so it is set even when the hash is
    // empty and "" is returned. handleRead turns that empty result into a read failure, and
    // clearAuthTokens removes the flag again.
    headerBuilder.clearStore();
    database.setValue("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER", Boolean.toString(true));

    // Get any saved EMM config data to find the value for isOrganizationalDevice
    if (!hash.isEmpty()) {
      // Any EMM config that is missing, unparseable or lacks the key leaves isOrganizationalDevice
      // false, and the header is still generated.
      String savedEmmConfig = resolveEmmConfig(database.getStringOrEmpty(EmmConfig.keys.getPrefsName()));

      if (!savedEmmConfig.isEmpty()) {
        Logs.debug(LOG_PREFIX + "Saved EMM configuration data found, checking for isOrganizationDevice flag");

        try {
          JSONObject configJson = new JSONObject(savedEmmConfig);

          if (configJson.has(EmmConfig.keys.getOrganizationalDeviceKey())) {
            isOrganizationalDevice = configJson.getBoolean(EmmConfig.keys.getOrganizationalDeviceKey());

            Logs.debug(LOG_PREFIX + "isOrganizationalDevice flag found, value: " + isOrganizationalDevice);
          }
        }
        catch (Exception e) {
          Logs.error(LOG_PREFIX + "Error getting isOrganizationalDevice value from EMMConfig, setting false", e);
        }
      }
      else {
        Logs.info(LOG_PREFIX + "No saved EMM configuration data, setting isOrganizationalDevice to false");
      }

      result = headerBuilder.generateSecureHeader(hash, getDeviceUuid(), isOrganizationalDevice);

      Logs.info(LOG_PREFIX + "Header value result: " + Logs.mask(result));
    }

    return result;
  }

  /**
   * Returns null unless server URL, realm and person id are all set. Any exception while reading
   * the session also gives null.
   */
  private RegionRecord getValidSession() {
    try {
      RegionRecord region = getDatabase().getSessionInfo();

      if (region.getServerUrl() != null && getDatabase().getLastUsedRealm(region.getServerUrl()) != null && region.getPersonNum() != null) {
        return region;
      }
    }
    catch (Exception e) {
      Logs.error("Error getting session", e);
    }

    return null;
  }

  @SuppressLint("InlinedApi")
  private void openAppNotificationSettings() {
    Intent intent = new Intent();
    Context context = this.getActivity().getApplicationContext();

    // From Android O the package is passed in EXTRA_APP_PACKAGE; older versions use the
    // "app_package" and "app_uid" extras.
    if (getSdkVersion() >= Build.VERSION_CODES.O) {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }
    else {
      //noinspection deprecation
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      //noinspection deprecation
      intent.putExtra("app_package", context.getPackageName());
      //noinspection deprecation
      intent.putExtra("app_uid", context.getApplicationInfo().uid);
    }

    this.getActivity().startActivity(intent);
  }

  /**
   * Saves authentication credentials on the device includes the OAuth credentials, the current
   * csrf value and the realm.
   *
   * @param value A JSON string that represents the server configuration values
   */
  private void saveAuthCredentials(@NonNull String value) {
    try {
      JSONObject credentials = new JSONObject(value);
      boolean hasOIDC = credentials.optBoolean(HAS_OIDC_KEY);
      OAuthCredentialBean oAuthCreds = new OAuthCredentialBean(credentials.optString(OAUTH_ID_KEY),
          credentials.optString(OAUTH_SECRET_KEY), credentials.optString(DEVELOPER_NAME_KEY));
      String csrf = credentials.optString("csrf");
      String realm = credentials.optString("realm");

      // Credentials are stored only under a non-empty realm, yet valid credentials still start the
      // post-OAuth step and the csrf is still passed on. A parse failure is only logged, and the
      // AUTH write still reports success.
      if (!realm.isEmpty()) {
        getDatabase().setServerCredentials(realm, oAuthCreds);
      }

      if (oAuthCreds.isValid()) {
        getAuthService().startPostOAuth(oAuthCreds, hasOIDC);
      }

      this.onCsrfReceived(csrf);
    }
    catch (JSONException e) {
      Logs.error(LOG_PREFIX + "Error reading authentication credentials", e);
    }
  }

  /**
   * Processes the 'READ' commands sent from web and invokes the appropriate actions
   *
   * @param callbackContext A callback for sending the result back to web
   * @param command         JSON object contains the action key and data value to determine the
   *                        appropriate action
   * @throws JSONException
   */
  private void handleRead(CallbackContext callbackContext, JSONObject command) throws JSONException {
    String action;
    String value;
    String result = "";
    JSONObject returnResult = new JSONObject();

    // Reset success and value before processing
    success = true;
    resultMessage = READ_SUCCESS_MSG;

    action = command.getString(ACTION_KEY);
    value = command.optString(VALUE_KEY);
    RegionRecord region = this.getValidSession();

    Logs.debug(LOG_PREFIX + "Reading values. Command=" + action);

    switch (action) {
      case "DEVICE_INFO":
        Logs.info(LOG_PREFIX + "Returning device info");

        if (region == null) {
          success = false;
          resultMessage = READ_NO_SESSION_MSG;
        }
        else {
          result = buildDeviceInfo(region);
        }
        break;

      case "GET_TRACE_MENU_OPTIONS":
        result = getTraceMenuOptions();
        Logs.info(LOG_PREFIX + "Returning trace menu options");
        break;

      case "CAN_SHOW_OPTIN_DIALOG":
        Logs.info(LOG_PREFIX + "Returning opt-in info for device");
        result = getOptInInfo();
        Logs.debug(LOG_PREFIX + "Can show opt-in: " + result);
        break;

      case "APP_RESUME":
        Logs.info(LOG_PREFIX + "On Resume called");
        this.onAppResume();
        break;

      case "APP_PAUSE":
        Logs.info(LOG_PREFIX + "On Pause called");
        this.onAppPause();
        break;

      case "PUSH_PAYLOAD":
        result = consumeNotificationActionPayload();
        Logs.info(LOG_PREFIX + "Returning push notification navigation payload");
        break;

      case "EXTENDED_AUTH_CHECK":
        Logs.info(LOG_PREFIX + "Checking extended auth for specified server");

        // Construct the default object being returned.
        returnResult.put(COMMAND_KEY, action);
        returnResult.put(STATUS_KEY, success);
        returnResult.put(MSG_KEY, resultMessage);
        returnResult.put(VALUE_ALT_KEY, Boolean.toString(false));

        checkLastUserExtendedAuth(value, callbackContext, returnResult);

        // The result is sent asynchronously, so exit here
        return;

      case "OIDC_AUTH_CHECK":
        Logs.info(LOG_PREFIX + "Checking OIDC auth for specified server");

        // Construct the default object being returned.
        returnResult.put(COMMAND_KEY, action);
        returnResult.put(STATUS_KEY, success);
        returnResult.put(MSG_KEY, resultMessage);
        returnResult.put(VALUE_ALT_KEY, Boolean.toString(false));

        checkOidcAuth(value, callbackContext, returnResult);

        // The result is sent asynchronously, so exit here
        return;

      case "CLEAR_ALL_TOKENS":
        Logs.info(LOG_PREFIX + "Clearing auth tokens and credentials for specified server");

        // Pending offline punch uploads are cancelled before the tokens are cleared.
        this.getPunchUploader().cancelUploads();
        result = clearAuthTokens(value);
        break;

      case "SECURE_APP_HEADER":
        Logs.info(LOG_PREFIX + "Encrypting and returning secure app header");

        result = computeSecureHeader(value);

        if (result.isEmpty()) {
          success = false;
          resultMessage = READ_FAILED_MSG;
        }

        break;

      case "GET_OFFLINE_PUNCH_MENU_OPTIONS":
        result = getOfflinePunchMenuOptions();
        Logs.info(LOG_PREFIX + "Returning offline punch menu options");
        break;

      // Actions only get here after passing the READ_COMMANDS allowlist in isValidCommand, so this
      // branch catches only a listed action that has no case below.
      default:
        success = false;
        resultMessage = READ_FAILED_MSG;
        break;
    }

    // Also overwrites the keys set in the asynchronous branches. Those branches return before this
    // point, so the two sets of puts never meet.
    returnResult.put(COMMAND_KEY, action);
    returnResult.put(VALUE_ALT_KEY, result);
    returnResult.put(STATUS_KEY, success);
    returnResult.put(MSG_KEY, resultMessage);

    sendResult(callbackContext, returnResult);
  }

  /**
   * Processes the 'WRITE' commands sent from web and invokes the appropriate actions
   *
   * @param callbackContext A callback for sending the result back to web
   * @param command         JSON object contains the action key and data value to determine the
   *                        appropriate action
   * @throws JSONException
   */
  private void handleWrite(CallbackContext callbackContext, JSONObject command) throws JSONException {
    String action;
    String value;
    JSONObject returnResult = new JSONObject();

    // Reset success and value before processing
    success = true;
    resultMessage = WRITE_SUCCESS_MSG;

    action = command.getString(ACTION_KEY);
    value = command.optString(VALUE_KEY);

    switch (action) {
      case "SENDER_ID":
        Logs.info(LOG_PREFIX + "Retrieving and registering push token for sender id");

        RegionRecord region = this.getValidSession();

        if (region == null) {
          success = false;
          resultMessage = WRITE_NO_SESSION_MSG;
        }
        else {
          this.registerPushToken(value);
        }

        break;

      case "CORDOVA_LOG_WRITE":
        logCordovaMessage(value);
        break;

      case "NAVIGATE_TO_SYSTEM_SETTINGS":
        Logs.info(LOG_PREFIX + "Navigating to application notification settings");
        this.openAppNotificationSettings();
        break;

      case "AUTH":
        Logs.info(LOG_PREFIX + "Saving authentication credentials");

        RegionRecord session = this.getValidSession();

        if (session == null) {
          success = false;
          resultMessage = WRITE_NO_SESSION_MSG;
        }
        else {
          this.saveAuthCredentials(value);
        }

        break;

      case "START_TRACE":
        Logs.info(LOG_PREFIX + "Starting log tracing");

        // Construct the default object being returned
        returnResult.put(COMMAND_KEY, action);
        returnResult.put(STATUS_KEY, success);
        returnResult.put(MSG_KEY, resultMessage);

        this.startLogTrace(callbackContext, returnResult);

        // The result is sent asynchronously, so exit here
        return;

      case "STOP_TRACE":
        Logs.info(LOG_PREFIX + "Stopping log tracing");
        this.stopLogTrace();
        break;

      case "SHARE_TRACE":
        Logs.info(LOG_PREFIX + "Sharing log trace");
        this.shareTraceLog();
        break;

      case "AUTOMATION":
        Logs.info(LOG_PREFIX + "Setting automation values");
        // The automation output goes under "value". This is the only write action that returns a
        // value.
        returnResult.put(VALUE_KEY, runAutomationCommand(value));
        break;

      default:
        success = false;
        resultMessage = WRITE_FAILED_MSG;
        break;
    }

    returnResult.put(COMMAND_KEY, action);
    returnResult.put(STATUS_KEY, success);
    returnResult.put(MSG_KEY, resultMessage);

    sendResult(callbackContext, returnResult);
  }

  /**
   * Saves the token in the database and attempts to register the token and device for
   * notifications. If notifications are disabled, unregister the device
   *
   * @param token Push messaging token for the device
   */
  private void registerPushToken(String token) {
    // A null or empty token is ignored completely and nothing is saved. Otherwise the token is
    // stored first, then registered or unregistered depending on the current notification setting.
    if (token != null && token.length() > 0) {
      getDatabase().setPushSenderId(token);

      if (areNotificationsEnabled()) {
        this.getNotificationService().register(token);
      }
      else {
        this.getNotificationService().unregister();
      }
    }
  }

  /**
   * Runs the specified automation command and values passed in from the dev test page
   *
   * @param eventObject The client side object that has the automation command and values
   * @return The return value of the specified command
   */
  private String runAutomationCommand(String eventObject) {
    String value = "";

    try {
      // A missing "autocmd" or invalid JSON, and an IllegalStateException from the automation
      // manager, all give "". Other exceptions propagate.
      JSONObject jsonObject = new JSONObject(eventObject);
      String command = jsonObject.getString("autocmd");
      String commandValue = jsonObject.optString("cmdvalue");

      value = getAutomationManager().executeCommand(command, commandValue);
    }
    catch (JSONException e) {
      Logs.error(LOG_PREFIX + "Issue parsing automation command", e);
    }
    catch (IllegalStateException e) {
      Logs.error(LOG_PREFIX + "Issue trying to set automation values, most likely a release build", e);
    }

    return value;
  }

  private void shareTraceLog() {
    Activity activity = this.getActivity();
    Resources resources = activity.getResources();

    try {
      String traceFilePath = this.getTraceController().getTracePath();

      File traceFile = new File(traceFilePath);
      File tempTraceFile = this.getTraceFile();

      // The trace is copied to a temp file, and that copy is what gets shared rather than the live
      // trace file.
      this.copyFile(traceFile, tempTraceFile);

      // FileProvider needs this authority to match a provider declared in the manifest, and the
      // file must lie in one of its configured paths.
      Uri traceFileUri = this.getShareUri(activity, "com.adp.dimensions.enterprise.provider",
          tempTraceFile);
      String promptDialogTitle = resources.getString(R.string.diag_trace_file_share_prompt);
      String emailSubject = resources.getString(R.string.diag_trace_file_email_subject);
      String emailBody = resources.getString(R.string.diag_trace_file_email_body);

      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.setType("text/plain");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
      emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
      emailIntent.putExtra(Intent.EXTRA_STREAM, traceFileUri);

      // Lets the receiving app read the content URI without any storage permission of its own.
      emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      activity.startActivity(Intent.createChooser(emailIntent, promptDialogTitle));
    }
    catch (Exception e) {
      Logs.error(LOG_PREFIX + "Error displaying share trace options", e);
    }
  }

  /**
   * Retrieves any potential EMM configuration data that was found and saved and adds it to the
   * deviceInfoJson variable.
   *
   * @param deviceInfoJson The JSON used to hold all of the mobile device info, including any EMM
   *                       configuration data
   * @throws JSONException Unsure of a scenario in which this would actually be thrown
   */
  private void addEmmConfigFields(JSONObject deviceInfoJson) throws JSONException {
    DatabaseManager database = getDatabase();
    String savedEmmConfig = resolveEmmConfig(database.getStringOrEmpty(EmmConfig.keys.getPrefsName()));

    // Get any EMM configuration data that was detected and saved and add it to the JSON
    if (!savedEmmConfig.isEmpty()) {
      Logs.info(LOG_PREFIX + "Saved EMM configuration data found, EMM managed");
      deviceInfoJson.put("isEMMManaged", true);

      try {
        JSONObject emmConfigValuesJson = new JSONObject(savedEmmConfig);

        if (emmConfigValuesJson.has(EmmConfig.keys.getOrganizationalDeviceKey())) {
          deviceInfoJson.put("isOrganizationalDevice",
              emmConfigValuesJson.getBoolean(EmmConfig.keys.getOrganizationalDeviceKey()));
        }
      }
      catch (Exception e) {
        Logs.error(LOG_PREFIX + "Error getting isOrganizationalDevice value from EMMConfig", e);
      }
    }
    else {
      Logs.info(LOG_PREFIX + "No saved EMM configuration data, not EMM managed");
      deviceInfoJson.put("isEMMManaged", false);
    }
  }

  /**
   * Starts trace logging. If tracing is not already active the user is first asked for a trace
   * value; otherwise the result is sent right away.
   *
   * @param callbackContext A callback for sending the result back to web
   * @param result          JSON object containing the return values and response
   */
  private void startLogTrace(CallbackContext callbackContext, JSONObject result) {
    Logger logger = this.getTraceController();

    // When tracing is already active, no dialog is shown and the result goes back immediately.
    if (!logger.isTracing()) {
      // execute runs on the WebView's bridge thread; a dialog is made and shown on the UI thread.
      getActivity().runOnUiThread(() -> this.showTraceFileDialog(callbackContext, result));
    }
    else {
      sendResult(callbackContext, result);
    }
  }

  private void addAppReviewRequested(@NonNull JSONObject deviceInfoJson) {
    try {
      String userEventsData = getDatabase().getValue("app_events_metrics_key");
      boolean appReviewRequested = false;

      // Both an empty metrics string and a lastRequestDate of 0 give false. A missing date or
      // malformed JSON throws, and the key is then left out of the description entirely.
      if (userEventsData.isEmpty()) {
        Logs.info(LOG_PREFIX + "App events metrics is empty, app review requested is false");
        deviceInfoJson.put(APP_REVIEW_REQUESTED_KEY, false);
      }
      else {
        JSONObject eventsDataJson = new JSONObject(userEventsData);
        double appReviewRequestDate = eventsDataJson.getDouble(LAST_REQUEST_DATE_KEY);

        Logs.info(LOG_PREFIX + "App events metrics is not empty, app review requested date is " +
            appReviewRequestDate);
        appReviewRequested = appReviewRequestDate != 0;

        deviceInfoJson.put(APP_REVIEW_REQUESTED_KEY, appReviewRequested);
      }
    }
    catch (Exception e) {
      Logs.error(LOG_PREFIX + "Error getting app-review-requested value from UserEventsData", e);
    }
  }

  /**
   * Stops tracing
   */
  private void stopLogTrace() {
    this.getTraceController().disableTracing();
  }

  /**
   * Looks up the last user logged into the given server and, if that user has extended
   * authentication, attempts to authenticate in the background.
   *
   * @param serverURL       Server the last user was logged into
   * @param callbackContext A callback for sending the result back to web
   */
  private void checkLastUserExtendedAuth(String serverURL, CallbackContext callbackContext, JSONObject result) {
    String realm;
    OfflineRequest userBean;

    realm = getDatabase().getLastUsedRealm(serverURL);
    userBean = getDatabase().getLastLoggedInUser(serverURL);

    // Every path sends the result exactly once, either directly here or later through
    // ExtendedAuthHandler.
    if (userBean == null || realm == null || realm.isEmpty()) {
      Logs.info(LOG_PREFIX + "Could not find a realm or user to log in as");

      sendResult(callbackContext, result);
    }
    else {
      Logs.debug(LOG_PREFIX + "Last realm: " + realm);
      Logs.debug(LOG_PREFIX + "Last logged in user: " + userBean.getUserName());

      if (userBean.parseJson().optBoolean("extendedAuth")) {
        Logs.info(LOG_PREFIX + "Attempting to authenticate for last logged on user");

        ExtendedAuthHandler extendedAuthHandler = new ExtendedAuthHandler(callbackContext, result);
        getAuthService().startAuthentication(realm, userBean.getPersonNum(), extendedAuthHandler, false, false, false);
      }
      else {
        Logs.info(LOG_PREFIX + "Last user does not have access to extended authentication");

        sendResult(callbackContext, result);
      }
    }
  }

  /**
   * Validates the command type and associated action are allowed
   *
   * @param type   The type of request being performed
   * @param action The specific action being performed
   * @return True if the give action is valid for the given type
   */
  private boolean isAllowedCommand(String type, String action) {
    // Any type other than READ is checked against the write list, so callers must pass only READ
    // or WRITE, as isValidCommand does.
    return type.equals(READ_TYPE) ?
        READ_COMMANDS.contains(action) :
        WRITE_COMMANDS.contains(action);
  }

  /**
   * Starts the check of whether a user is logged in through OIDC for the given server.
   *
   * @param serverURL       The server URL to make sure to check auth for
   * @param callbackContext A callback for sending the result back to web
   */
  private void checkOidcAuth(String serverURL, CallbackContext callbackContext, JSONObject result) {
    ExtendedAuthHandler extendedAuthHandler = new ExtendedAuthHandler(callbackContext, result);

    getAuthService().startOidcLogin(serverURL, extendedAuthHandler);
  }

  /**
   * Removes any tokens stored on the server and device for the given user
   * @param serverURL The specific serverURL to remove tokens for
   * @return Always "true"
   */
  private String clearAuthTokens(String serverURL) {
    // The header reset and flag removal happen even when no user is found for the server. The
    // method returns "true" in every case.
    SecureHeaderGenerator headerBuilder = getHeaderBuilder();
    headerBuilder.clearStore();

    // Clear the secure header flag for the session server
    getDatabase().clearValue("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER");

    String realm = getDatabase().getLastUsedRealm(serverURL);
    OfflineRequest userBean = getDatabase().getLastLoggedInUser(serverURL);

    if (userBean == null || realm == null || realm.isEmpty()) {
      Logs.info(LOG_PREFIX + "Could not find a realm or user for serverURL=" + serverURL);
    }
    else {
      Logs.info(LOG_PREFIX + "Retrieving Oauth credentials and tokens to deregister them with WFD");

      OAuthCredentialBean oAuthCredentialBean = getDatabase().getServerCredentials(realm);
      OAuthTokenBean oAuthTokenBean = getDatabase().getOAuthTokens(realm, userBean.getPersonNum());
      getAuthService().startOAuthTask(realm, userBean.getPersonNum(), oAuthCredentialBean, oAuthTokenBean);
    }

    return Boolean.TRUE.toString();
  }

  private void logCordovaMessage(String message) {
    if (message != null) {
      String formattedMessage = "CordovaPlugin::" + message.substring(Math.max(0, message.indexOf(':')));

      if (message.startsWith("INFO")) {
        Logs.info(formattedMessage);
      }
      else if (message.startsWith("ERROR")) {
        Logs.error(formattedMessage);
      }
      else {
        Logs.debug(formattedMessage);
      }
    }
  }

  /**
   * Application life cycle onPause function for when application is paused by the user
   */
  private void onAppPause() {
    // Stores the notification setting at pause time so onAppResume can tell whether it was changed
    // in system settings meanwhile.
    getDatabase().setNotificationPermissionBeforeOnPause(this.areNotificationsEnabled());
  }

  /**
   * Application life cycle onResume function; registers or unregisters the device when the
   * notification permission changed since the last pause
   */
  private void onAppResume() {
    // Registration changes only with a valid session and a saved push token, and only when the
    // setting differs from the one stored at the last pause.
    if (getValidSession() != null) {
      DatabaseManager manager = getDatabase();
      String pushId = manager.getPushSenderId();

      if (pushId.length() > 0) {
        boolean current = this.areNotificationsEnabled();
        boolean old = manager.isNotificationPermissionBeforeOnPause();

        if (current != old) {
          if (current) {
            Logs.debug(LOG_PREFIX + "Notifications allowed");
            NotificationStore notificationManager = this.getNotificationService();

            notificationManager.register(pushId);
          }
          else {
            // Unregister the device
            Logs.debug(LOG_PREFIX + "Notifications disallowed");
            NotificationStore notificationManager = this.getNotificationService();

            notificationManager.unregister();
          }
        }
      }
    }

  }

  protected NotificationStore getNotificationService() {
    return NotificationStore.getInstance();
  }

  /**
   * Builds the information used by web for client side operations
   *
   * @param region The session the device is logged in with
   * @return JSON object of required web info stored as a string
   * @throws JSONException
   */
  private String buildDeviceInfo(@NonNull RegionRecord region) throws JSONException {
    JSONObject returnValue = new JSONObject();

    JSONObject mobileDevice = new JSONObject();
    // The device description must be a JSON object string. Otherwise JSONException propagates out
    // of handleRead and no result is sent.
    JSONObject description = new JSONObject(this.getDeviceDescription());

    JSONObject permissions = new JSONObject();

    String id = region.getPersonNum();
    String installationId = this.getDeviceUuid();

    description.put("appVersion", this.getAppVersion());

    addEmmConfigFields(description);
    addAppReviewRequested(description);

    mobileDevice.put("description", description);

    permissions.put("push", this.areNotificationsEnabled());
    permissions.put("scan", this.hasCameraPermission());
    permissions.put("location", this.hasLocationPermission());

    mobileDevice.put("permissions", permissions);

    returnValue.put("personId", id);
    returnValue.put("appInstanceId", installationId);
    returnValue.put("mobileDevice", mobileDevice);
    returnValue.put("mobileDeviceType", "ANDROID");

    return returnValue.toString();
  }

  /**
   * Determines which trace menu options are available
   *
   * @return An array of available trace menu options formatted as a string
   */
  private String getTraceMenuOptions() {
    // Exactly one of start or stop is offered, plus share when a trace file exists. Tracing with a
    // file gives ["STOP_TRACE","SHARE_TRACE"].
    Logger logger = this.getTraceController();
    JSONArray menuOptions = new JSONArray();

    if (logger.isTracing()) {
      menuOptions.put(STOP_TRACE_ACTION);
    }
    else {
      menuOptions.put(START_TRACE_ACTION);
    }

    if (logger.hasTraceFile()) {
      menuOptions.put(SHARE_TRACE_ACTION);
    }

    return menuOptions.toString();
  }

  /**
   * Determines which offline punch upload options are allowed
   *
   * @return An array of allowed offline punch menu options formatted as a string
   */
  private String getOfflinePunchMenuOptions() {
    JSONArray menuOptions = new JSONArray();

    menuOptions.put(AUTO_UPLOAD_OPTION);

    return menuOptions.toString();
  }

  /**
   * Determines whether the opt-in dialog is to be shown. This is done by tracking a counter that
   * is increased up to 6 while notifications are disabled; the dialog can be shown when the
   * counter is 5.
   */
  private String getOptInInfo() throws JSONException {
    String canShowOptIn = "false";
    boolean notificationsEnabled = areNotificationsEnabled();
    JSONObject permissionInfo = new JSONObject();

    // While notifications are disabled, each call reports the stored counter and then raises it by
    // one, stopping at 6. The dialog may show only on the call that reads 5. Starting from 3: 3
    // (stored 4), 4 (stored 5), 5 (shows, stored 6), then 6 forever, and it never shows again.
    int notificationOptinCounter = getDatabase().getPushPrimerCount();

    permissionInfo.put("notificationOptinCounter", notificationOptinCounter);
    if (!notificationsEnabled) {
      if (notificationOptinCounter == 5) {
        canShowOptIn = "true";
      }
      if (notificationOptinCounter + 1 <= 6) {
        getDatabase().setPushPrimerCount(notificationOptinCounter + 1);
      }
    }
    else {
      // Reset the opt-in counter while notifications are enabled
      if (!(notificationOptinCounter == 1 || notificationOptinCounter == 6)) {
        Logs.info(LOG_PREFIX + "Resetting opt-in priming dialog count to 1");
        getDatabase().setPushPrimerCount(1);
        permissionInfo.put("notificationOptinCounter", 1);
      }
    }

    permissionInfo.put("currentPermissionSetting", notificationsEnabled ? "ALLOWED" : "NOT_ALLOWED");
    // canShowOptinDialog is the string "true" or "false", not a JSON boolean.
    permissionInfo.put("canShowOptinDialog", canShowOptIn);

    return permissionInfo.toString();
  }

  protected int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }

  protected SecureHeaderGenerator getHeaderBuilder() {
    return this.getResourceFactory().createSecureHeader(ServiceLocator.getLogger(), "UKGDimensions");
  }

  protected ResourceFactory getResourceFactory() {
    return ResourceFactory.Companion.getInstance();
  }

  protected File getTraceFile() {
    return WFDimensions.createTempFile("trace.txt");
  }

  protected Uri getShareUri(Context c, String authority, File f) {
    return FileProvider.getUriForFile(c, authority, f);
  }

  /**
   * Initializes the read and write commands that web is allowed to execute
   */
  protected void initCommandLists() {
    if (READ_COMMANDS.isEmpty()) {
      READ_COMMANDS.add(DEVICE_INFO_ACTION);
      READ_COMMANDS.add(GET_TRACE_MENU_OPTIONS_ACTION);
      READ_COMMANDS.add(CAN_SHOW_OPTIN_DIALOG_ACTION);
      READ_COMMANDS.add(APP_RESUME_ACTION);
      READ_COMMANDS.add(APP_PAUSE_ACTION);
      READ_COMMANDS.add(PUSH_PAYLOAD_ACTION);
      READ_COMMANDS.add(EXTENDED_AUTH_CHECK_ACTION);
      READ_COMMANDS.add(CLEAR_ALL_TOKENS_ACTION);
      READ_COMMANDS.add(OIDC_AUTH_CHECK_ACTION);
      READ_COMMANDS.add(SECURE_APP_HEADER_ACTION);
      READ_COMMANDS.add(GET_OFFLINE_PUNCH_MENU_OPTIONS_ACTION);
    }

    if (WRITE_COMMANDS.isEmpty()) {
      WRITE_COMMANDS.add(START_TRACE_ACTION);
      WRITE_COMMANDS.add(STOP_TRACE_ACTION);
      WRITE_COMMANDS.add(SHARE_TRACE_ACTION);
      WRITE_COMMANDS.add(CORDOVA_LOG_WRITE_ACTION);
      WRITE_COMMANDS.add(SENDER_ID_ACTION);
      WRITE_COMMANDS.add(NAVIGATE_TO_SYSTEM_SETTINGS_ACTION);
      WRITE_COMMANDS.add(AUTH_ACTION);
      WRITE_COMMANDS.add(AUTOMATION_ACTION);
    }
  }

  /**
   * Display the trace option to allow the user to decide to trace or not
   *
   * @param callbackContext A callback for sending the result back to web
   */
  protected void showTraceFileDialog(CallbackContext callbackContext, JSONObject traceResult) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertTheme);
    final EditText input = new EditText(getActivity());

    // Number input only; focusing posts a request to show the soft keyboard once the view is
    // ready.
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setOnFocusChangeListener((v, hasFocus) -> input.post(() -> {
      InputMethodManager imm =
          (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

      if (imm != null) {
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
      }
    }));

    builder.setView(input);
    builder.setMessage(R.string.alert_trace_file_user_prompt);
    builder.setPositiveButton(R.string.dialog_positive, null)
        .setNegativeButton(R.string.dialog_negative, null);

    final AlertDialog dialog = builder.create();
    // Buttons given a null listener in the builder still dismiss the dialog on any click, so the
    // positive button's listener is replaced after show. This keeps the dialog open while the
    // entered text fails validation and dismisses it only once tracing starts.
    dialog.setOnShowListener(dialogInterface -> {
      ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {

        String value = input.getText().toString();

        if (isTraceTextValid(value)) {
          dialog.dismiss();

          getTraceController().enableTracing(value);
        }
      });

      input.requestFocus();
    });

    // Every way of closing the dialog (a valid start, the negative button or cancelling) sends the
    // prepared result exactly once, so web always gets an answer. The status does not say whether
    // tracing actually started.
    dialog.setOnDismissListener(dialog1 -> sendResult(callbackContext, traceResult));
    dialog.show();
  }

  protected void sendResult(CallbackContext callbackContext, JSONObject result) {
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
  }

  /**
   * Processes and stores Cross Site Request Forgery protection data sent from the web page. Sends
   * the csrf to the event configurator. Will also initiate the send of a notification action if
   * one is present.
   *
   * @param csrf The token for the current csrf
   */
  protected void onCsrfReceived(String csrf) {
    // A null or empty csrf changes nothing: no token is saved and no event threads are launched.
    if (csrf != null && !csrf.isEmpty()) {
      DatabaseManager manager = getDatabase();

      Logs.info(LOG_PREFIX + "Saving CSRF token");
      manager.setValue("CSRF_TOKEN", csrf);

      Logs.info(LOG_PREFIX + "Sending web socket requests");

      //launch Event configuration threads
      Logs.debug(LOG_PREFIX + "Retrieving event configuration");

      EventThreadLauncher configurator = getEventConfigurator();
      configurator.startRetrieveConfig(csrf);

      // Read and clear any stored app launch notification values
      String title = manager.getValue("APP_LAUNCH_NOTIFICATION_TITLE");
      String payload = manager.getValue("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD");
      String displayName =
          manager.getValue("APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME");

      manager.clearValue("APP_LAUNCH_NOTIFICATION_TITLE");
      manager.clearValue("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD");
      manager.clearValue("APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME");

      // make sure they are not blank before launching
      if (title.length() > 0 && payload.length() > 0 && displayName.length() > 0) {
        Logs.debug(LOG_PREFIX + "Sending notification action");
        Bundle bundle = new Bundle();

        bundle.putString("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE", title);
        bundle.putString("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD", payload);
        bundle.putString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME", displayName);
        bundle.putBoolean("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", true);

        getNotificationActionSender()
            .start(getActivity().getApplicationContext(), bundle);
      }
    }
  }

  /**
   * Message explaining to user that trace requires a minimum number of characters.
   */
  protected void showTraceTooShortToast() {
    Toast toast = Toast.makeText(getActivity(), R.string.alert_trace_min_length_message,
        Toast.LENGTH_SHORT);
    toast.show();
  }

  /**
   * Performs common tasks among the read and write operations
   *
   * @param command JSON object wrapping the type and action values
   *                These will be used to validate the incoming web requests by the native side
   * @return true if the parameters are valid, false otherwise
   */
  protected boolean isValidCommand(JSONObject command) {
    boolean validType = false;
    boolean validAction = false;
    String type;

    // A missing type fails at once. A type other than READ or WRITE also fails, without reading
    // the action. A missing action fails as well.
    try {
      type = command.getString(TYPE_KEY);
      validType = type.equals(READ_TYPE) || type.equals(WRITE_TYPE);
    }
    catch (JSONException e) {
      Logs.error(LOG_PREFIX + "No command type");

      return false; // if no type exists we have no action to process, just return
    }
    try {
      if (validType) {
        validAction = isAllowedCommand(type, command.getString(ACTION_KEY));
      }
    }
    catch (JSONException e) {
      Logs.error(LOG_PREFIX + "No command action");

      return false; // if no action exists we have no action to process, just return
    }

    return validType && validAction;
  }

  /**
   * Determines if input is valid and displays message if it's not
   *
   * @param input Text entered which is determined to be valid or not
   * @return true if valid, false otherwise
   */
  protected boolean isTraceTextValid(String input) {
    boolean isValid = true;

    // At least 4 characters: "1234" passes, while "123" shows the toast and keeps the dialog open.
    if (input.length() < MIN_TRACE_LENGTH) {
      showTraceTooShortToast();
      isValid = false;
    }

    return isValid;
  }

  /**
   * Main entry point of the class, processes incoming requests from the web side
   *
   * @param action          Action that is to be executed
   * @param args            Arguments passed from the web call
   * @param callbackContext Callback to return values back to web
   * @return true if action is valid and runs, false otherwise
   * @throws JSONException
   */
  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
      throws JSONException {
    boolean result = false;

    initCommandLists();

    // Only "performCommand" is handled. Any other action returns false, which Cordova reports as
    // an invalid action. A missing or non-JSON first argument throws JSONException out of execute.
    if (action.equals("performCommand")) {
      String jsonCommand = args.getString(0);
      JSONObject commandObject = new JSONObject(jsonCommand);

      if (isValidCommand(commandObject)) {
        String type = commandObject.getString(TYPE_KEY);

        if (READ_TYPE.equals(type)) {
          handleRead(callbackContext, commandObject);
        }
        else if (WRITE_TYPE.equals(type)) {
          handleWrite(callbackContext, commandObject);
        }
      }
      else {
        // Rejected commands get a reply without the "command" key, only status false and the
        // wrong-arguments message.
        JSONObject returnResult = new JSONObject();

        success = false;
        resultMessage = WRONG_ARGUMENTS_MSG;

        returnResult.put(STATUS_KEY, success);
        returnResult.put(MSG_KEY, resultMessage);

        sendResult(callbackContext, returnResult);
      }

      // True even for a rejected command, because a result has already been sent through the
      // callback.
      result = true;
    }

    return result;
  }

  // This will copy a file from the given source to the given destination;
  protected void copyFile(File source, File destination) throws IOException {
    try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(destination)) {
      byte[] buffer = new byte[1024];
      int length;

      // InputStream.read returns -1 at end of stream and never 0 for a non-empty buffer, so the
      // loop ends only at end of stream.
      while ((length = is.read(buffer)) > 0) {
        os.write(buffer, 0, length);
      }
    }
  }

  /**
   * Returns the activity the plugin is running in
   *
   * @return Main activity of the application in which the calling class resides
   */
  protected Activity getActivity() {
    return this.cordova.getActivity();
  }

  /**
   * Returns "" when the installation id cannot be read.
   */
  protected String getDeviceUuid() {
    String uuid = "";

    try {
      uuid = InstallationId.getOrCreateId(WFDimensions.getInstance());
    }
    catch (InstallationException e) {
      Logs.error(LOG_PREFIX + "There was an error reading the UUID", e);
    }

    return uuid;
  }

  protected AuthStarter getAuthService() {
    return this.getResourceFactory().getAuthenticator();
  }

  /**
   * When automation is enabled and the SET_EMM_DICT command is set, its EMM config replaces the
   * stored one. Any exception falls back to the stored value.
   */
  protected String resolveEmmConfig(String savedEmmConfig) {
    try {
      AutomationHelper helper = this.getAutomationManager();

      if (!helper.isReleaseBuild() && helper.hasValue("SET_EMM_DICT")) {
        String automationEmmConfig = helper.getEmmDict();
        Logs.info(LOG_PREFIX + "Automation value for EMM config data set to: " + automationEmmConfig);

        return automationEmmConfig;
      }
    }
    catch (Exception e) {
      Logs.error(LOG_PREFIX + "There was an exception trying to use automation EMM config data", e);
    }

    return savedEmmConfig;
  }

  protected AutomationHelper getAutomationManager() {
    return AutomationHelper.getInstance();
  }

  protected boolean hasCameraPermission() {
    return ContextCompat.checkSelfPermission(this.getActivity(),
        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  protected DatabaseManager getDatabase() {
    return DatabaseManager.getInstance();
  }

  protected String getDeviceDescription() {
    return WFDimensions.getDeviceInfo();
  }

  protected EventThreadLauncher getEventConfigurator() {
    return new EventThreadLauncher();
  }

  /**
   * Either coarse or fine location counts as granted.
   */
  protected boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(this.getActivity(),
        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this.getActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  protected Logger getTraceController() {
    return ServiceLocator.getLogger();
  }

  protected NotificationActionStarter getNotificationActionSender() {
    return new NotificationActionStarter();
  }

  protected boolean areNotificationsEnabled() {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getActivity().getApplicationContext());

    return notificationManager.areNotificationsEnabled();
  }

  /**
   * A new uploader is created on each call.
   */
  protected OfflinePunchUploader getPunchUploader() {
    return new OfflinePunchUploadService(WorkManager.getInstance(WFDimensions.getInstance()), getDatabase());
  }

  protected String getAppVersion() {
    return "2.05.03.0006";
  }
}
