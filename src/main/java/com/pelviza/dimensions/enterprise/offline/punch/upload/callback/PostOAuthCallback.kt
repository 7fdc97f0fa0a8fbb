/*
 * Bridges an AuthListener to a suspended coroutine: onSuccess resumes it with ActionHandlerResult
 * carrying the AuthCompletion, and onFailure resumes it with Done, so the waiting code branches on
 * the sealed PostOAuthResult. A Continuation can be resumed only once, so one instance serves one
 * wait.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.callback

import com.pelviza.dimensions.enterprise.auth.AuthCompletion
import com.pelviza.dimensions.enterprise.auth.AuthListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PostOAuthCallback(private val continuation: Continuation<PostOAuthResult>) : AuthListener {
    override fun onFailure() {
        continuation.resume(PostOAuthResult.Done)
    }

    override fun onSuccess(postOAuthActionHandler: AuthCompletion) {
        continuation.resume(
            PostOAuthResult.ActionHandlerResult(
                postOAuthActionHandler
            )
        )
    }

    sealed class PostOAuthResult {

        class ActionHandlerResult(val postOAuthActionHandler: AuthCompletion) : PostOAuthResult()

        object Done : PostOAuthResult()
    }
}
