package com.pelviza.dimensions.enterprise.auth

import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.network.ResourceFactory

open class OidcManager {

    open fun authenticate(oidcTokenData: String?, sessionFactory: ResourceFactory, listener: AuthListener?) {
        Logs.info("OIDCMgr::Attempting to authenticate using OIDC for the desired server");
        // oidcTokenData and listener may be null; they pass to the dispatcher unchecked.
        sessionFactory.dispatcher.oidcAuthenticate(oidcTokenData, listener)
    }

    companion object {
        private const val TAG = "OIDCMgr::"
    }

}
