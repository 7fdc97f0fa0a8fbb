/*
 * Describes one time zone offset change: the moment before and after it and the offset on each
 * side, decoded from the response's transitions array. The deserializer passes both date fields to
 * the Gson context, so a Date adapter such as DateAdapter must be registered. It reads each offset
 * from its totalSeconds field.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.Date

data class OfflinePunchTransition(
    val dateTimeBefore: Date,
    val offsetBefore: Long,
    val dateTimeAfter: Date,
    val offsetAfter: Long
) {

    class OfflinePunchTransitionDeserializer : JsonDeserializer<OfflinePunchTransition> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OfflinePunchTransition {
            val jsonObject = json.asJsonObject
            val dateTimeBefore =
                context.deserialize<Date>(
                    jsonObject["dateTimeBefore"],
                    Date::class.java
                )
            val offsetBefore =
                jsonObject.getAsJsonObject("offsetBefore")["totalSeconds"].asLong
            val dateTimeAfter =
                context.deserialize<Date>(
                    jsonObject["dateTimeAfter"],
                    Date::class.java
                )
            // offsets arrive in seconds and are kept in milliseconds
            val offsetAfter =
                jsonObject.getAsJsonObject("offsetAfter")["totalSeconds"].asLong * 1000

            // offsetBefore is scaled here rather than when it is read, so both offsets end up in
            // milliseconds; for example, totalSeconds 3600 becomes 3600000.
            return OfflinePunchTransition(
                dateTimeBefore,
                offsetBefore * 1000,
                dateTimeAfter,
                offsetAfter
            )
        }
    }
}
