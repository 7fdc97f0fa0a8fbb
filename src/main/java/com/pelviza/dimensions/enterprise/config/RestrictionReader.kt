/*
 * Reads the app's managed configuration from the platform restrictions service and turns it into a
 * table of string values keyed by restriction name. loadRestrictions first fetches the current
 * restrictions bundle. It then maps each restriction declared in the manifest to its type and
 * keeps only bundle keys found in that map, converting each value to text by its declared type.
 * Last, it strips mask characters from marked keys. Most steps are open, so a subclass can replace
 * the service calls.
 */
package com.pelviza.dimensions.enterprise.config

import android.content.Context
import android.content.RestrictionEntry
import android.content.RestrictionsManager
import android.os.Bundle
import com.pelviza.dimensions.enterprise.logging.Logs
import java.util.Hashtable

/**
 * Reads EMM restrictions.
 */
open class RestrictionReader {

    /**
     * A real Boolean keeps its value, and the String "true" or "t" or the Int 1 becomes "true".
     * Anything else, including "yes", a missing key or a null bundle, yields "false".
     */
    private fun getBooleanValue(appRestrictions: Bundle?, key: String): String {
        val restrictionValue = appRestrictions?.get(key)
        var result = "false"
        if (restrictionValue != null && restrictionValue is Boolean) {
            result = restrictionValue.toString()
        } else if (restrictionValue is String || restrictionValue is Int) {
            when (restrictionValue) {
                "true", "t", 1 -> result = "true"
            }
        }
        return result
    }

    /**
     * An Int, or a String that parses as one, gives its decimal text, so "12" gives "12". An
     * unparseable, missing or other-typed value falls back to "0", so "abc" gives "0".
     */
    private fun getIntValue(appRestrictions: Bundle?, key: String): String {
        val restrictionValue = appRestrictions?.get(key)
        var result = "0"
        if (restrictionValue != null && restrictionValue is Int) {
            result = restrictionValue.toString()
        } else if (restrictionValue is String) {
            try {
                val value = restrictionValue.toInt()
                result = value.toString()
            } catch (e: NumberFormatException) {

            }

        }
        return result
    }

    /**
     * Non-String values and absent keys become the empty string.
     */
    private fun getStringValue(appRestrictions: Bundle?, key: String): String {
        val restrictionValue = appRestrictions?.get(key)
        return restrictionValue as? String ?: ""
    }

    /**
     * A key counts as marked only if it both starts and ends with the mask character. Every
     * occurrence of that character is then removed, not only the outer pair. Unmarked keys are
     * copied unchanged.
     */
    open fun stripKeyMarkers(table: Hashtable<String, String>): Hashtable<String, String> {
        val finalEntries = Hashtable<String, String>()
        val entries = table.entries
        for ((key, value) in entries) {
            if (key.startsWith(EmmConfig.keys.getMaskChar()) && key.endsWith(EmmConfig.keys.getMaskChar())) {
                finalEntries[key.replace(EmmConfig.keys.getMaskChar().toRegex(), "")] = value
            } else
                finalEntries[key] = value
        }
        return finalEntries
    }

    /**
     * Returns null when the restrictions service or its bundle is unavailable.
     */
    open fun getApplicationRestrictions(context: Context): Bundle? {
        val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager?
        return restrictionsManager?.applicationRestrictions
    }

    /**
     * Keys missing from listOfSupportedKeys are logged and dropped. A supported key whose type is
     * not boolean, string or integer is still stored, with an empty value. A null bundle yields an
     * empty table.
     */
    open fun collectRestrictions(
        appRestrictions: Bundle?,
        listOfSupportedKeys: Hashtable<String, Int>
    ): Hashtable<String, String> {

        val restrictionTable = Hashtable<String, String>()
        val allKeys = appRestrictions?.keySet()
        allKeys?.forEach { key ->
            var agreegatedValue: String = ""
            if (listOfSupportedKeys.containsKey(key)) {
                when (listOfSupportedKeys[key]) {
                    RestrictionEntry.TYPE_BOOLEAN -> agreegatedValue = getBooleanValue(appRestrictions, key)
                    RestrictionEntry.TYPE_STRING -> agreegatedValue = getStringValue(appRestrictions, key)
                    RestrictionEntry.TYPE_INTEGER -> agreegatedValue = getIntValue(appRestrictions, key)
                }
                restrictionTable[key] = agreegatedValue
            } else
                Logs.info("Restrictions Received is not supported by app for key : $key")

        }
        return restrictionTable
    }

    /**
     * Skips entries with a null key or a TYPE_NULL type. Unlike getApplicationRestrictions, the
     * service is cast as non-null here, so a missing service throws.
     */
    open fun getManifestRestrictionTypes(context: Context): Hashtable<String, Int> {
        val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        val restrictions = restrictionsManager.getManifestRestrictions(context.packageName)
        val restrictionTypes = Hashtable<String, Int>()
        for (restriction in restrictions) {
            if (restriction.key != null && restriction.type != RestrictionEntry.TYPE_NULL) {
                restrictionTypes[restriction.key] = restriction.type
            }
        }

        return restrictionTypes
    }

    /**
     * The manifest types decide which received keys survive, and marker stripping runs last, on
     * the already filtered table.
     */
    fun loadRestrictions(context: Context): Hashtable<String, String> {
        val appRestrictions = getApplicationRestrictions(context)
        Logs.info("appRestrictions Received: $appRestrictions")
        val manifestTypes = getManifestRestrictionTypes(context)
        return stripKeyMarkers(collectRestrictions(appRestrictions, manifestTypes))
    }
}
