/*
 * Turns the HTTP response for punch info into a value for a suspended coroutine. onSuccess builds
 * a Gson instance with DateAdapter and the two model deserializers, parses the body into
 * OfflinePunchInfo and resumes with Parsed. A JsonParseException or a call to onFailure resumes
 * with ParseFailed. onFinish and onCancel resume nothing, so the coroutine's result comes from
 * onSuccess or onFailure.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.callback

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.pelviza.dimensions.enterprise.auth2.HttpCallback
import com.pelviza.dimensions.enterprise.offline.punch.upload.adapter.DateAdapter
import com.pelviza.dimensions.enterprise.offline.punch.upload.model.OfflinePunchInfo
import com.pelviza.dimensions.enterprise.offline.punch.upload.model.OfflinePunchInfo.OfflinePunchInfoDeserializer
import com.pelviza.dimensions.enterprise.offline.punch.upload.model.OfflinePunchTransition
import com.pelviza.dimensions.enterprise.offline.punch.upload.model.OfflinePunchTransition.OfflinePunchTransitionDeserializer
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PunchInfoCallback(
    private val dateFormat: DateFormat,
    private val continuation: Continuation<PunchInfoResult>
) : HttpCallback<String> {

    override fun onSuccess(
        id: Long,
        punchInfoResponse: String?,
        statusCode: Int,
        context: Context?,
        requestUrl: String?
    ) {
        // All three adapters are needed together. OfflinePunchInfoDeserializer hands the
        // transitions array to OfflinePunchTransitionDeserializer through the context, and that
        // deserializer hands each Date to DateAdapter, which uses the caller's dateFormat.
        val gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateAdapter(dateFormat))
            .registerTypeAdapter(OfflinePunchInfo::class.java, OfflinePunchInfoDeserializer())
            .registerTypeAdapter(
                OfflinePunchTransition::class.java,
                OfflinePunchTransitionDeserializer()
            )
            .create()

        try {
            val punchInfo = gson.fromJson(punchInfoResponse, OfflinePunchInfo::class.java)
            continuation.resume(PunchInfoResult.Parsed(punchInfo))
        } catch (e: JsonParseException) {
            continuation.resume(PunchInfoResult.ParseFailed)
        }
    }

    override fun onFailure(
        id: Long,
        punchInfoResponse: String?,
        statusCode: Int,
        context: Context?,
        requestUrl: String?
    ) {
        // Reaching onFailure ends the wait with ParseFailed, the same outcome as an unreadable body.
        continuation.resume(PunchInfoResult.ParseFailed)
    }

    override fun onFinish(
        id: Long,
        updateRequestResult: String?,
        statusCode: Int,
        context: Context?,
        requestUrl: String?
    ) {
    }

    override fun onCancel(
        id: Long,
        punchInfoResponse: String?,
        statusCode: Int,
        context: Context?,
        requestUrl: String?
    ) {
    }

    /**
     * Parsed carries the decoded info. ParseFailed covers both unreadable bodies and failed
     * requests.
     */
    sealed class PunchInfoResult {

        object ParseFailed : PunchInfoResult()

        class Parsed(val punchInfo: OfflinePunchInfo) : PunchInfoResult()
    }
}
