/*
 * Compares a freshly read restriction table with the copy stored as JSON in the database. When
 * they differ, it saves the new table, or removes the stored copy if the table is empty. It then
 * clears OAuth tokens and device data and relaunches the main activity through an app-scheme URI.
 * Context and database come from open getters.
 */
package com.pelviza.dimensions.enterprise.config

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.adp.dimensions.enterprise.R
import com.pelviza.dimensions.enterprise.MainActivity
import com.pelviza.dimensions.enterprise.WFDimensions
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.logging.Logs
import org.json.JSONException
import org.json.JSONObject
import java.util.Hashtable

/**
 * Read Restriction from EMM and update database.
 */
open class  RestrictionServiceMgr {

    private fun resetConfigurationState() {
        dbMgr.clearAllOAuthTokens()
        dbMgr.clearDeviceData()
    }

    private fun removeConfiguration() {
        dbMgr.removeValue(EmmConfig.keys.prefsName)
    }

    /**
     * The stored JSON is parsed back into a table and compared by map equality. When nothing is
     * stored, only a non-empty table counts as a change, so an empty table against an empty store
     * gives false.
     */
    open fun isConfigurationChanged(configurationTable: Hashtable<String, String>): Boolean {
        var isChanged: Boolean = false
        val config: String = dbMgr.getStringOrEmpty(EmmConfig.keys.prefsName)
        if (config.isNotEmpty()) {
            val jsonConfig = JSONObject(config)
            val configFromDb: Hashtable<String, String> = parseJson(jsonConfig)
            isChanged = configurationTable != configFromDb
        } else if (configurationTable.size > 0)
            isChanged = true
        return isChanged
    }

    open val context: Context
        get() =
            WFDimensions.getInstance()

    open val dbMgr: DatabaseManager
        get() = DatabaseManager.getInstance()

    fun applyConfiguration(configurationTable: Hashtable<String, String>) {
        val isChanged = isConfigurationChanged(configurationTable)
        logMessage("Is new configuration pushed ? " + isChanged)
        // Saving runs before the reset and the relaunch.
        if (isChanged) {
            saveConfiguration(configurationTable)
            resetConfigurationState()
            launchMainActivity(this.context)
        } else
            logMessage("new configuration same as old so no need to update")

    }

    @Throws(JSONException::class)
    open fun parseJson(json: JSONObject): Hashtable<String, String> {
        val valueTable = Hashtable<String, String>()
        // JSONObject.NULL is compared by identity and yields an empty table.
        if (json !== JSONObject.NULL) {
            return jsonToTable(json)
        } else {
            return valueTable
        }
    }

    fun logMessage(msg: String) {
        Logs.info("RestrictionServiceMgr:::$msg")
    }

    open fun saveConfiguration(configurationTable: Hashtable<String, String>) {
        if (configurationTable.size > 0) {
            logMessage("Restriction saving to database for = $configurationTable")
            // Every value is a String, so jsonToTable's cast holds when the stored JSON is read
            // back.
            val jsonConfiguration = JSONObject(configurationTable)
            dbMgr.putValue(EmmConfig.keys.prefsName, jsonConfiguration.toString())
        } else {
            logMessage("Restriction removing from database for " + EmmConfig.keys.prefsName)
            removeConfiguration()
        }
    }

    @Throws(JSONException::class)
    open fun jsonToTable(`object`: JSONObject): Hashtable<String, String> {
        val table = Hashtable<String, String>()
        val itr = `object`.keys()
        while (itr.hasNext()) {
            val key = itr.next()
            // A stored value that is not a string makes this cast throw.
            val value: String = `object`.get(key) as String
            table.put(key, value)
        }
        return table
    }

    open fun launchMainActivity( context: Context ) {
        val appScheme = context.resources.getString(R.string.app_scheme)

        val intent = Intent(context, MainActivity::class.java)
        // Lets the activity start from a non-activity context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.action = Intent.ACTION_VIEW
        // Yields a URI of the form "<app_scheme>://emm".
        intent.data = Uri.parse(appScheme + "://" + EMM_PATH)
        context.startActivity(intent)
    }

    companion object {
        const val EMM_PATH = "emm"
    }

}
