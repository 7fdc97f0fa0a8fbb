/*
 * Holds the server time, the user's GMT offset and the time zone transition list decoded from the
 * punch info response. The nested deserializer reads these from fixed paths inside the response
 * object and relies on the Gson context for each transition. The Gson instance must therefore also
 * have OfflinePunchTransitionDeserializer and a Date adapter registered.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

data class OfflinePunchInfo(
    val serverTime: Long,
    val userTimeZoneGmtOffset: Long,
    val transitions: List<OfflinePunchTransition>
) {

    class OfflinePunchInfoDeserializer : JsonDeserializer<OfflinePunchInfo> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OfflinePunchInfo {
            val jsonObject = json.asJsonObject
            val serverTime = jsonObject["serverTime"].asLong
            // gmtOffset arrives in seconds and is kept in milliseconds
            val userTimeZoneOffset = jsonObject.getAsJsonObject("userDetails")
                .getAsJsonObject("timeZone")["gmtOffset"].asLong * 1000

            // Every object on this path must exist. The array is decoded into an Array and then
            // turned into a List that keeps the response order.
            val transitions =
                context.deserialize<Array<OfflinePunchTransition>>(
                    jsonObject.getAsJsonObject("userDetails")
                        .getAsJsonObject("currencyPreference")
                        .getAsJsonObject("userPreferences")
                        .getAsJsonObject("timeZone")
                        .getAsJsonObject("zoneId")
                        .getAsJsonObject("rules")
                        .getAsJsonArray("transitions"),
                    Array<OfflinePunchTransition>::class.java
                ).toList()
            return OfflinePunchInfo(serverTime, userTimeZoneOffset, transitions)
        }
    }
}
