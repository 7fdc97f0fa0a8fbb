/*
 * Bridges web-side commands to an app-review rule manager. execute accepts only the
 * "performCommand" action, parses its first argument as a JSON command object, checks its type and
 * action against the shared allow-lists, then dispatches to handleRead or handleWrite. Reads
 * serialize the manager's reloaded config with Gson; writes either deserialize a new config or
 * forward a named event. Every handled path answers through sendResult with an OK plugin status,
 * so callers must inspect the "status" and "msg" fields to tell success from failure. initialize
 * must run first, since it builds the manager that both handlers use.
 */
package com.pelviza.dimensions.enterprise.plugins

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.punch.sync.AppEventsStore
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.review.AuthSettings
import com.pelviza.dimensions.enterprise.review.ReviewRuleManager
import com.pelviza.dimensions.enterprise.review.model.AppEventsConfig
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

open class AppReview : CordovaPlugin() {
    /**
     * Assigned in initialize to a ReviewRuleManager; any command handled before that throws,
     * because the lateinit property is still unset.
     */
    protected lateinit var appReviewManager: AuthSettings
    /**
     * success, message and currentCommand are per-instance scratch state that execute resets on
     * each call and the handlers overwrite before building their response.
     */
    private var success = true
    private var message = ""
    private var currentCommand = ""

    private val logTag = "AppReview::"
    private val gson = Gson()

    /**
     * Fills the shared allow-lists only when they are empty, so repeated execute calls add no
     * duplicates; reads allow only the config command, while writes allow both the config and
     * event commands.
     */
    private fun initializeActionLists() {
        with(readActions) {
            if (isEmpty()) {
                add(CONFIG_COMMAND)
            }
        }
        with(writeActions) {
            if (isEmpty()) {
                add(CONFIG_COMMAND)
                add(EVENT_COMMAND)
            }
        }
    }

    /**
     * Only APP_REVIEW_CONFIG yields a value; e.g. {"type":"READ","action":"APP_REVIEW_CONFIG"}
     * replies {"command":"APP_REVIEW_CONFIG","value":"<config as JSON
     * text>","status":true,"msg":"read successful"}, with the config sent as a string rather than
     * a nested object.
     */
    private fun handleRead(context: CallbackContext?, json: JSONObject) {

        var value = ""
        val response = JSONObject()

        success = true
        message = READ_SUCCESS_MESSAGE

        currentCommand = json.getString(ACTION_KEY)
        Logs.debug(logTag + "Reading values. Command=" + currentCommand)

        when (currentCommand) {
            CONFIG_COMMAND -> {
                value = gson.toJson(appReviewManager.reloadConfig())
            }
            else -> {
                success = false
                message = READ_FAILED_MESSAGE
            }
        }

        response.put(COMMAND_KEY, currentCommand)
        response.put(RESULT_VALUE_KEY, value)
        response.put(STATUS_KEY, success)
        response.put(MESSAGE_KEY, message)

        sendResult(context, response)
    }

    private fun handleWrite(context: CallbackContext?, json: JSONObject) {

        success = true
        message = WRITE_SUCCESS_MESSAGE

        currentCommand = json.getString(ACTION_KEY)
        // Read before the dispatch, so a write without a "value" field throws JSONException out of
        // execute even for the event command.
        val valueString = json.getString(VALUE_KEY)

        Logs.debug(logTag + "Writing values. Command=" + currentCommand)

        when (currentCommand) {
            CONFIG_COMMAND -> {
                // Gson maps the value string onto AppEventsConfig by field name.
                val appEventsConfig = gson.fromJson(valueString, AppEventsConfig::class.java)
                appReviewManager.updateConfig(appEventsConfig)
            }
            EVENT_COMMAND -> {
                // For events the value is itself JSON text, e.g. "{\"name\":\"launch\"}", so it is
                // parsed a second time here.
                val eventJson = JSONObject(valueString)
                // A missing "name" gives onEvent an empty string.
                val eventId = eventJson.optString("name")
                appReviewManager.onEvent(eventId)
            }
            else -> {
                success = false
                message = WRITE_FAILED_MESSAGE
            }
        }

        // Write replies carry no value field, only command, status and message.
        val response = JSONObject()
        response.put(COMMAND_KEY, currentCommand)
        response.put(STATUS_KEY, success)
        response.put(MESSAGE_KEY, message)

        sendResult(context, response)
    }

    /**
     * A null context silently drops the response, and failures still go out with Status.OK.
     */
    private fun sendResult(context: CallbackContext?, response: JSONObject) {
        if (context != null) {
            val result = PluginResult(PluginResult.Status.OK, response)
            context.sendPluginResult(result)
        }
    }

    /**
     * Any type other than READ checks the write list; isValidCommand guarantees the type is READ
     * or WRITE before calling this.
     */
    private fun isActionAllowed(type: String, action: String): Boolean {
        return if (type == READ_TYPE) {
            readActions.contains(action)
        } else {
            writeActions.contains(action)
        }
    }

    /**
     * Returns false without throwing when type or action is missing, when type is neither READ nor
     * WRITE, or when the action is not on that type's list.
     */
    private fun isValidCommand(json: JSONObject): Boolean {
        var type = ""

        try {
            type = json.getString(TYPE_KEY)
        } catch (ex: JSONException) {
            Logs.error(logTag + "No command type")
            return false
        }

        if ((type != READ_TYPE) && (type != WRITE_TYPE)) {
            return false
        }

        var action = ""

        try {
            action = json.getString(ACTION_KEY)
        } catch (ex: JSONException) {
            Logs.error(logTag + "No command action")
            return false
        }
        return isActionAllowed(type, action)
    }

    @Throws(JSONException::class)
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {

        // Reset so that no flag or message from an earlier call leaks into this one.
        success = true
        message = ""
        currentCommand = ""

        initializeActionLists()

        if(action == "performCommand") {
            // Throws JSONException when args is empty or the string is not a JSON object, and the
            // exception escapes execute as declared.
            val jsonCommand = args.getString(0)
            val json = JSONObject(jsonCommand)

            if (isValidCommand(json)) {
                val type = json.getString(TYPE_KEY)
                if (READ_TYPE == type) {
                    handleRead(callbackContext, json)
                } else if (WRITE_TYPE == type) {
                    handleWrite(callbackContext, json)
                }
            } else {
                // Rejected commands get only status false and the wrong-arguments message, with no
                // command field.
                val error = JSONObject()
                success = false
                message = WRONG_ARGUMENTS_MESSAGE

                error.put(STATUS_KEY, false)
                error.put(MESSAGE_KEY, message)
                sendResult(callbackContext, error)
            }
            // True tells Cordova the action was recognized even when the command was rejected; any
            // other action name returns false and sends no result.
            return true
        }
        return false
    }

    /**
     * Open so a subclass can supply the Activity that initialize uses to build the review manager.
     */
    open val activity: Activity
        get() = cordova.activity


    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        super.initialize(cordova, webView)

        val activity: Activity = this.activity
        // The Play review manager is created from the application context rather than from the
        // activity itself.
        val reviewManager = ReviewManagerFactory.create(activity.applicationContext)
        val appEventsStore = AppEventsStore(DatabaseManager.getInstance(), gson)
        appReviewManager = ReviewRuleManager(activity, reviewManager, appEventsStore)
    }


    companion object {
        const val EVENT_COMMAND = "APP_REVIEW_EVENT"
        const val CONFIG_COMMAND = "APP_REVIEW_CONFIG"

        const val WRITE_SUCCESS_MESSAGE = "write successful"
        const val WRITE_FAILED_MESSAGE = "write failed"
        const val READ_SUCCESS_MESSAGE = "read successful"
        const val READ_FAILED_MESSAGE = "read failed"
        const val WRONG_ARGUMENTS_MESSAGE = "Wrong command arguments"

        const val READ_TYPE = "READ"
        const val WRITE_TYPE = "WRITE"

        const val TYPE_KEY = "type"
        const val ACTION_KEY = "action"
        const val VALUE_KEY = "value"
        const val COMMAND_KEY = "command"
        const val RESULT_VALUE_KEY = "value"
        const val STATUS_KEY = "status"
        const val MESSAGE_KEY = "msg"

        /**
         * Companion-level lists are shared by every AppReview instance and are filled lazily by
         * initializeActionLists.
         */
        private val readActions: MutableList<String> = ArrayList()
        private val writeActions: MutableList<String> = ArrayList()
    }
}
