/*
 * Completion callback that, when run, logs the current thread name and marks authentication as
 * succeeded on the manager it was built with, passing no message or base URL.
 */
package com.pelviza.dimensions.enterprise.auth;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.logging.Logs;

/**
 * Completion handler that reports a successful authentication to the authentication manager.
 *
 */
public class PostOAuthActionHandler implements AuthCompletion {
    private static final String TAG = "PostOAuthActionHandler::";
    private final AuthenticationManager manager;

    /**
     * Being protected, subclasses can override this to change which manager onComplete reports to.
     */
    protected AuthenticationManager getManager() {
        return manager;
    }

    /**
     * The constructor is package-private, so only code in this package can create one.
     */
    PostOAuthActionHandler(@NonNull AuthenticationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onComplete() {
        String logp = TAG + Thread.currentThread().getName() + "::";
        Logs.info(logp + "Pinging the auth mgr");
        getManager().setResult(AuthenticationManager.AuthState.SUCCESS, null, null);
    }
}
