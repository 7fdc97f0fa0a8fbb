/*
 * Converts java.util.Date to and from JSON strings using one supplied DateFormat in both
 * directions, so a value written by serialize reads back through deserialize with the same
 * pattern. Parse failures are logged and rethrown as JsonParseException, the exception type that
 * Gson callers catch.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.pelviza.dimensions.enterprise.logging.Logs
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.util.Date

class DateAdapter(val dateFormat: DateFormat) : JsonSerializer<Date>,
    JsonDeserializer<Date> {

    override fun deserialize(
        jsonElement: JsonElement,
        type: Type?,
        context: JsonDeserializationContext?
    ): Date {
        return try {
            // The element is read as a string. A null parse result is also turned into
            // JsonParseException, and the catch below does not intercept that one.
            dateFormat.parse(jsonElement.asString)
                ?: throw JsonParseException("Can't parse date $jsonElement")
        } catch (e: ParseException) {
            Logs.error(logTag + "Deserialization error: " + e.message)
            throw JsonParseException(e)
        }
    }

    override fun serialize(
        date: Date,
        type: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonPrimitive(dateFormat.format(date))
    }

    companion object {
        private const val logTag = "DateAdapter::"
    }
}
