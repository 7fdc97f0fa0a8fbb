/*
 * Runs OIDC authentication at background thread priority. It passes the possibly null token data
 * and listener, with the resource factory, to a new OidcManager.
 */
package com.pelviza.dimensions.enterprise.auth

import android.os.Process
import com.pelviza.dimensions.enterprise.network.ResourceFactory

open class OidcLoginTask(private val oidcTokenData: String?, private val sessionFactory: ResourceFactory, private val completionHandler: AuthListener?) : Runnable {

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        createOidcManager().authenticate(oidcTokenData, sessionFactory, completionHandler)
    }

    /**
     * Called once per run; open so a subclass can return another manager.
     */
    open fun createOidcManager(): OidcManager {
        return OidcManager()
    }

}
