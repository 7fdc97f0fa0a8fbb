package com.pelviza.dimensions.enterprise.auth

import android.os.Process
import com.pelviza.dimensions.enterprise.network.ResourceFactory

/**
 * Runnable that logs the user out of the server in the background.
 */
open class LogoutTask : Runnable {
    private val sessionFactory: ResourceFactory
    private val completionHandler: AuthListener

    /**
     * Instantiates this object with necessary dependencies
     * @param sessionFactory provides the dispatcher used to log out
     * @param completionHandler used to forward the result of logging out
     */
    constructor(sessionFactory: ResourceFactory, completionHandler: AuthListener) {
        this.sessionFactory = sessionFactory
        this.completionHandler = completionHandler
    }

    override fun run() {
        // The lowered priority persists on the calling thread, so a reused pool thread keeps
        // background priority afterwards.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        // The outcome goes only to completionHandler; this task neither inspects nor reports
        // success or failure itself.
        sessionFactory.dispatcher.logout(completionHandler)
    }
}
