/*
 * Implements a Cordova plugin that answers a JavaScript "performCommand" call with the SSID and
 * BSSID of the Wi-Fi network the device is connected to. execute parses and validates the JSON
 * command, and readValues records the action. queryWifiInfo then queues the callback and either
 * reads Wi-Fi details at once or first asks for fine location permission, with
 * onRequestPermissionResult resuming the flow. sendWifiInfo normalizes the connection info, may
 * substitute automation-configured values in non-release builds, and sends one result to each
 * queued callback. The fields succeeded, message and command are shared across these steps and
 * reset at each execute, so a result carries whatever values the most recent call left there.
 */
package com.pelviza.dimensions.enterprise.plugins

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.pelviza.dimensions.enterprise.database.AutomationHelper
import com.pelviza.dimensions.enterprise.logging.Logs
import java.util.concurrent.ConcurrentLinkedQueue
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PermissionHelper
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Plugin to read values from a cordova application
 *
 */
open class WifiLocation : CordovaPlugin() {

    /**
     * KEY_VALUE and KEY_VALUE_ALT hold the same key text, as do KEY_STATUS and KEY_STATUS_RESULT,
     * so the inner value object and the outer result both use a "status" key.
     */
    companion object {
        const val REQUEST_CODE = 0
        const val COMMAND_WIFI_LOC = "WIFI_LOC"
        const val MSG_READ_OK = "read successful"
        protected const val MSG_READ_FAILED = "read failed"
        const val MSG_WRONG_ARGS = "Wrong command arguments"
        const val TYPE_READ = "READ"
        const val KEY_TYPE = "type"
        const val KEY_ACTION = "action"
        protected const val KEY_VALUE = "value"
        const val KEY_SSID = "ssid"
        const val KEY_BSSID = "bssid"
        const val KEY_STATUS = "status"
        protected const val KEY_COMMAND = "command"
        protected const val KEY_VALUE_ALT = "value"
        protected const val KEY_STATUS_RESULT = "status"
        protected const val KEY_MSG = "msg"
        protected const val EMPTY_STRING = ""

        const val STATUS_OK = "ok"
        const val ERR_NO_LOCATION = "wifi-err-no-location"
        const val ERR_LOCATION_DENIED = "wifi-err-location-denied"
        const val ERR_NORMALIZE = "wifi-err-normalize"
        const val ERR_NO_NETWORK = "wifi-err-no-network"
        const val ERR_OTHER = "wifi-err-other"

        /**
         * Lists the actions a READ command may run; it lives in the companion, so every plugin
         * instance shares it, and registerCommand fills it.
         */
        private val READ_PERMITTED_COMMANDS: MutableList<String> = ArrayList()
    }

    /**
     * The outcome flag, message and action name of the current command are written by execute and
     * readValues and read later when a result is built, possibly after a permission prompt.
     */
    private var succeeded = true
    private var message = EMPTY_STRING
    private var command = EMPTY_STRING
    /**
     * ConcurrentLinkedQueue allows callbacks to be added and polled from different threads; every
     * drain polls until the queue is empty, so each waiting caller gets one reply.
     */
    private val pendingCallbacks = ConcurrentLinkedQueue<CallbackContext>()

    private val logPrefix = "WifiLocation::"

    /**
     * These accessors are open, so a subclass can replace the activity, automation config, Wi-Fi
     * manager and permission handling.
     */
    open fun getActivity(): Activity {
        return cordova.activity
    }

    open fun getAutomationConfig(): AutomationHelper {
        return AutomationHelper.getInstance()
    }

    open fun getWifiManager(): WifiManager? {
        return getActivity().applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager?
    }

    open fun hasLocationPermission(): Boolean {
        return PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * execute an action. Available actions are  "performCommand"
     *
     * Where json cmd has the following form:
     * {
     *      "type" : [TYPE_READ],
     *      "action" : [COMMAND_WIFI_LOC]
     * }
     *
     * cmd statuses can be:
     * {
     *      "status" : [TRUE|FALSE],
     *      "msg" : "Reason for error if status is false"
     * }
     *
     * @param action  the action to execute.
     * @param args           the JSONArray with arguments for the action.
     * @param callbackContext       the callback context used when calling back into Cordova.
     * @return True => wait for callbackContext result. False => the action wasn't found.
     */
    @Throws(JSONException::class)
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // Init class attributes
        succeeded = true
        message = EMPTY_STRING
        command = EMPTY_STRING

        // Must run before validation, because isReadAllowed rejects every action while the list is
        // empty.
        registerCommand()

        Logs.debug("${logPrefix}Execute action: $action, args: $args")

        // Stays false for any action other than "performCommand", which tells Cordova the action
        // was not found.
        var retVal = false

        when (action) {
            "performCommand" -> {
                retVal = true
                // The first argument is a JSON string; a missing argument or malformed JSON throws
                // JSONException out of execute.
                val cmd = args.getString(0)
                val jsonCmd = JSONObject(cmd)

                // Validate the command type and action
                if (isValidCommand(jsonCmd)) {
                    // isValidCommand accepts only READ types, so this check always passes here;
                    // the reply is sent later through readValues, not from execute itself.
                    if (TYPE_READ == jsonCmd.getString(KEY_TYPE)) {
                        readValues(callbackContext, jsonCmd)
                    }
                } else {
                    // Create error response
                    val result = JSONObject()
                    // An invalid command still gets an OK plugin result whose status is false, so
                    // the JavaScript side must inspect status rather than rely on the error
                    // callback.
                    succeeded = false
                    message = MSG_WRONG_ARGS
                    result.put(KEY_STATUS_RESULT, succeeded)
                    result.put(KEY_MSG, message)
                    sendResult(callbackContext, result)
                }
            }

            else -> {
            }
        }

        return retVal
    }

    open fun requestLocationPermission() {
        PermissionHelper.requestPermission(this, REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Builds a reply with empty SSID and BSSID and the given wifi status, reusing the current
     * command, succeeded and message fields. After readValues those are true and "read
     * successful", so a denied permission still reports succeeded true. A null context gets no
     * reply.
     */
    open fun sendErrorResult(context: CallbackContext?, wifiStatus: String) {
        try {
            val finalResultObj = JSONObject()
            val valueObj = JSONObject()
            valueObj.put(KEY_SSID, EMPTY_STRING)
            valueObj.put(KEY_BSSID, EMPTY_STRING)
            valueObj.put(KEY_STATUS, wifiStatus)
            finalResultObj.put(KEY_COMMAND, command)
            // The inner object is stored as a serialized string, not a nested object, so callers
            // must parse "value" a second time.
            finalResultObj.put(KEY_VALUE_ALT, valueObj.toString())
            finalResultObj.put(KEY_STATUS_RESULT, succeeded)
            finalResultObj.put(KEY_MSG, message)
            sendResult(context, finalResultObj)
        } catch (e: JSONException) {
            Logs.error("${logPrefix}Error compiling result callback for no WIFI value", e)
            context?.error("Issue sending results. Status was $wifiStatus")
        }
    }

    /**
     * Both denial paths drain the whole queue, so every caller waiting on this prompt receives
     * ERR_LOCATION_DENIED; a single denied entry in grantResults is enough.
     */
    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Logs.debug("${logPrefix}Permission result, request code: ${requestCode}, is permissions empty: ${permissions.isEmpty()}, is grantResults empty: ${grantResults.isEmpty()}")
        // Empty arrays mean no permission result came back
        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    while (!pendingCallbacks.isEmpty()) {
                        Logs.info("${logPrefix}No permission, sending error")
                        sendErrorResult(pendingCallbacks.poll(), ERR_LOCATION_DENIED)
                    }
                    return
                }
            }
        } else {
            while (!pendingCallbacks.isEmpty()) {
                Logs.info("${logPrefix}No permissions or results came back, sending error")
                sendErrorResult(pendingCallbacks.poll(), ERR_LOCATION_DENIED)
            }
            return
        }

        // Only the request code used by requestLocationPermission continues on to sendWifiInfo.
        when (requestCode) {
            REQUEST_CODE -> {
                Logs.info("${logPrefix}Has permission, asking for wifi info")
                sendWifiInfo()
            }
        }
    }

    /**
     * Devices without the Wi-Fi feature are answered at once with ERR_OTHER, and their callback is
     * never queued.
     */
    private fun queryWifiInfo(context: CallbackContext) {
        if (!getActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            Logs.info("${logPrefix}No WIFI feature")
            sendErrorResult(context, ERR_OTHER)
            return
        }

        // Queue the callback until the wifi info can be sent
        pendingCallbacks.add(context)
        // When permission is missing, the callback stays queued until onRequestPermissionResult
        // drains it; calls made while one prompt is open are all answered by the same outcome.
        if (!hasLocationPermission()) {
            Logs.info("${logPrefix}No permission, asking for permission")
            requestLocationPermission()
        } else {
            Logs.info("${logPrefix}Has permission, asking for wifi info")
            sendWifiInfo()
        }
    }

    /**
     * Reads the connection once and sends the same result object to every queued callback. A null
     * WifiManager yields null info, which normalizeNetworkInfo turns into ERR_NO_NETWORK. Any
     * exception, including one from the automation config, answers each queued callback with
     * ERR_OTHER instead.
     */
    private fun sendWifiInfo() {
        try {
            val info = getWifiManager()?.connectionInfo
            val status = normalizeNetworkInfo(info)
            val finalResultObj = JSONObject()
            val valueObj = JSONObject()

            // Override wifi results if simulated values are set (if not in release build)
            if (!getAutomationConfig().isReleaseBuild && getAutomationConfig().hasValue("SET_WIFI")) {
                // Only the SSID and BSSID are replaced; status keeps the value computed from the
                // real connection, so simulated names can appear alongside ERR_NO_NETWORK.
                val ssid = getAutomationConfig().ssid
                val bssid = getAutomationConfig().bssid
                Logs.info("${logPrefix}Automation value set for Wifi. Using SSID:$ssid, BSSID:$bssid")
                status[KEY_SSID] = ssid
                status[KEY_BSSID] = bssid
            }

            valueObj.put(KEY_SSID, status[KEY_SSID])
            valueObj.put(KEY_BSSID, status[KEY_BSSID])
            valueObj.put(KEY_STATUS, status[KEY_STATUS])
            finalResultObj.put(KEY_COMMAND, command)
            finalResultObj.put(KEY_VALUE_ALT, valueObj.toString())
            finalResultObj.put(KEY_STATUS_RESULT, succeeded)
            finalResultObj.put(KEY_MSG, message)
            while (!pendingCallbacks.isEmpty()) {
                sendResult(pendingCallbacks.poll(), finalResultObj)
            }
        } catch (e: Exception) {
            Logs.error("${logPrefix}Currently connected WIFI details error", e)
            while (!pendingCallbacks.isEmpty()) {
                sendErrorResult(pendingCallbacks.poll(), ERR_OTHER)
            }
        }
    }

    /**
     * Registers the commands permitted for reading.
     */
    private fun registerCommand() {
        // Adding only when the list is empty keeps repeated execute calls from adding duplicates.
        if (READ_PERMITTED_COMMANDS.isEmpty()) {
            READ_PERMITTED_COMMANDS.add(COMMAND_WIFI_LOC)
        }
    }

    /**
     * Returns a map with ssid, bssid and status keys. Dashes or dots become colons, the BSSID must
     * split into six segments of at most two characters, and short segments are zero-padded. For
     * example, "A-B-c0-1-2-3" becomes "0a:0b:c0:01:02:03" with status ok. Every failure returns an
     * empty ssid and bssid with an error status.
     */
    private fun normalizeNetworkInfo(info: WifiInfo?): HashMap<String, String> {
        val status = HashMap<String, String>()
        var bssid = info?.bssid
        var ssid = info?.ssid
        Logs.info("${logPrefix}Retrieved network info: SSID=$ssid, BSSID=$bssid")

        // Null info, a null BSSID and an empty BSSID all lead to the no-network branch below.
        if (!bssid.isNullOrEmpty()) {
            // Only one separator kind is converted. A BSSID with dashes keeps its dots, so
            // "aa-bb-cc-dd-ee.ff" splits into five segments and returns ERR_NORMALIZE.
            if (bssid.contains("-")) {
                bssid = bssid.replace('-', ':')
            } else if (bssid.contains(".")) {
                bssid = bssid.replace('.', ':')
            }

            val byteValues = bssid.split(":".toRegex()).toTypedArray()
            if (byteValues.size != 6) {
                // If the bssid is not composed of 6 bytes, something is wrong
                Logs.info("${logPrefix}BSSID is not composed of 6 bytes, returning Normalization Issue status")
                status[KEY_BSSID] = EMPTY_STRING
                status[KEY_SSID] = EMPTY_STRING
                status[KEY_STATUS] = ERR_NORMALIZE
                return status
            }

            val byteString = StringBuilder()
            for (bytes in byteValues) {
                var byteValue = bytes
                // An empty segment, such as the one between "::", becomes "00".
                if (byteValue.isEmpty()) {
                    byteValue = "00$byteValue"
                } else if (byteValue.length == 1) {
                    byteValue = "0$byteValue"
                } else if (byteValue.length > 2) {
                    // A segment longer than two characters is not a single byte
                    Logs.info("${logPrefix}One of the BSSID byte segments is more than a byte, returning Normalization Issue status")
                    status[KEY_BSSID] = EMPTY_STRING
                    status[KEY_SSID] = EMPTY_STRING
                    status[KEY_STATUS] = ERR_NORMALIZE
                    return status
                }
                byteString.append(byteValue).append(':')
            }

            // Drops the colon appended after the sixth segment and lowercases hex letters, so the
            // output is consistently lowercase.
            val normalizedBssid = byteString.substring(0, byteString.length - 1).lowercase()
            // The comparison runs after padding and ignores case, so a raw "2:0:0:0:0:0" also
            // matches and yields ERR_NO_LOCATION.
            if ("02:00:00:00:00:00".equals(normalizedBssid, true)) {
                // If the bssid matches this pattern, either location services is off or permission was not given
                Logs.info("${logPrefix}BSSID matches value for when no permission is given or location services is off, returning Location Off status")
                status[KEY_BSSID] = EMPTY_STRING
                status[KEY_SSID] = EMPTY_STRING
                status[KEY_STATUS] = ERR_NO_LOCATION
                return status
            }

            if (ssid.isNullOrEmpty()) {
                ssid = EMPTY_STRING
            }

            // Strips one pair of double quotes only when both ends have one, so "\"Office\""
            // becomes Office and an unquoted SSID passes through unchanged.
            ssid = ssid.removeSurrounding("\"")
            Logs.info("${logPrefix}Results look good, returning OK status")
            status[KEY_BSSID] = normalizedBssid
            status[KEY_SSID] = ssid
            status[KEY_STATUS] = STATUS_OK
        } else {
            Logs.info("${logPrefix}BSSID is null/empty, returning No Network status")
            status[KEY_BSSID] = EMPTY_STRING
            status[KEY_SSID] = EMPTY_STRING
            status[KEY_STATUS] = ERR_NO_NETWORK
        }

        return status
    }

    /**
     *
     * @param callbackContext       the callback context used when calling back into Cordova.
     * @param jsonCommand jsonCommand to ingest
     */
    @Suppress("KotlinConstantConditions")
    private fun readValues(callbackContext: CallbackContext, jsonCommand: JSONObject) {
        val finalResultObj = JSONObject()
        succeeded = true
        message = MSG_READ_OK
        // Stored in the shared command field so that later asynchronous replies echo it.
        command = jsonCommand.getString(KEY_ACTION)

        Logs.debug("${logPrefix}Reading values. Command=$command")

        when (command) {
            COMMAND_WIFI_LOC -> {
                // Returns without replying; the reply comes from queryWifiInfo, either directly or
                // after the permission callback.
                queryWifiInfo(callbackContext)
                return
            }
            else -> {}
        }

        // Reached for any action other than COMMAND_WIFI_LOC, producing status false, "read
        // failed" and an empty value.
        succeeded = false
        message = MSG_READ_FAILED
        finalResultObj.put(KEY_COMMAND, command)
        finalResultObj.put(KEY_VALUE_ALT, EMPTY_STRING)
        finalResultObj.put(KEY_STATUS_RESULT, succeeded)
        finalResultObj.put(KEY_MSG, message)
        sendResult(callbackContext, finalResultObj)
    }

    private fun sendResult(
        context: CallbackContext?,
        result: JSONObject
    ) {
        // Every reply, including a failure, uses Status.OK, so the real outcome is only in the
        // JSON status field.
        context?.sendPluginResult(PluginResult(PluginResult.Status.OK, result))
    }

    /**
     * Checks if command is permitted for reading.
     *
     * @param commandType    Command type
     * @param commandAction Command to execute
     * @return Returns whether the command is valid for reading
     */
    private fun isReadAllowed(commandType: String?, commandAction: String?): Boolean {
        // Returns true only for a READ type whose action is in READ_PERMITTED_COMMANDS; a null
        // action is never contained.
        var valid = false
        if (TYPE_READ == commandType) {
            valid = READ_PERMITTED_COMMANDS.contains(commandAction)
        }
        return valid
    }

    /**
     * Validate json command argument
     *
     * @param jsonCommand json command to validate
     * @return true if command and command argument is valid
     */
    private fun isValidCommand(jsonCommand: JSONObject): Boolean {
        // Validate that all parts of the command are valid values
        var commandType: String

        // A missing type key makes the command invalid instead of throwing out of execute.
        try {
            commandType = jsonCommand.getString(KEY_TYPE)
        } catch (ex: JSONException) {
            Logs.error("${logPrefix}No command type")
            return false
        }

        /* Type is required and command values are required for read */
        return if (TYPE_READ == commandType) {
            // A READ command without an action is rejected here, as is any type other than READ.
            try {
                isReadAllowed(commandType, jsonCommand.getString(KEY_ACTION))
            } catch (ex: JSONException) {
                Logs.error("${logPrefix}No command action")
                false
            }
        } else false
    }
}
