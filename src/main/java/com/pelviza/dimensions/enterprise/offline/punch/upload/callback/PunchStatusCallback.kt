/*
 * Reports the outcome of a punch status request to a suspended coroutine as one of three
 * PunchStatusResult values. Only onSuccess and onFailure resume the continuation. The response
 * body is never read, so the result depends only on which callback runs and on the status code.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.callback

import android.content.Context
import com.pelviza.dimensions.enterprise.auth2.HttpCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PunchStatusCallback(private val continuation: Continuation<PunchStatusResult>) :
    HttpCallback<String> {

    override fun onSuccess(
        id: Long,
        punchStatusJSON: String?,
        statusCode: Int,
        context: Context?,
        requestUrl: String?
    ) {
        // Reaching onSuccess is not enough: only exactly 200 counts as Success, so a 201 or 204
        // delivered here becomes Rejected.
        val result = if (statusCode == 200) {
            PunchStatusResult.Success
        } else {
            PunchStatusResult.Rejected
        }
        continuation.resume(result)
    }

    override fun onFailure(
        id: Long,
        punchStatusJSONResponse: String?,
        statusCode: Int,
        context: Context?,
        requestUrl: String?
    ) {
        continuation.resume(PunchStatusResult.Error)
    }

    override fun onFinish(
        id: Long,
        punchStatusJSON: String?,
        statusCode: Int,
        context: Context?,
        requestUrl: String?
    ) {
    }

    override fun onCancel(
        id: Long,
        punchStatusJSON: String?,
        statusCode: Int,
        context: Context?,
        requestUrl: String?
    ) {
    }

    sealed class PunchStatusResult {
        object Error : PunchStatusResult()

        object Rejected : PunchStatusResult()

        object Success : PunchStatusResult()
    }
}
