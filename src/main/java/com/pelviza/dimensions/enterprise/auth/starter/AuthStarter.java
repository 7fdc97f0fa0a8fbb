package com.pelviza.dimensions.enterprise.auth.starter;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.auth.AuthListener;
import com.pelviza.dimensions.enterprise.auth.AuthenticationTask;
import com.pelviza.dimensions.enterprise.auth.LogoutTask;
import com.pelviza.dimensions.enterprise.auth.OidcLoginTask;
import com.pelviza.dimensions.enterprise.auth.tokens.DeregisterAccessRefreshTokenTask;
import com.pelviza.dimensions.enterprise.auth.tokens.SessionTokenTask;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthTokenBean;

/**
 * Helper class that takes care of starting up background threads for authentication
 *
 */
public class AuthStarter {
    /**
     * One factory is shared by every task this starter creates.
     */
    @NonNull
    final ResourceFactory manager;

    public AuthStarter(@NonNull ResourceFactory manager) {
        this.manager = manager;
    }

    /**
     * constructs and starts the thread.
     *
     * @param serverUrl   server url passed on to the authentication task
     * @param username    user passed on to the authentication task
     * @param callback    Success/Failure handler
     * @param postLogin   set this flag to true if this handler is supposed to process a post-login command
     * @param shouldRefreshCsrf CSRF refresh flag passed on to the authentication task
     * @param shouldSsoPortal SSO portal flag passed on to the authentication task
     */
    public void startAuthentication(String serverUrl, String username, AuthListener callback,
                                    boolean postLogin, boolean shouldRefreshCsrf, boolean shouldSsoPortal) {
        // Each start call creates and starts a new Thread. There is no pooling and no limit on
        // concurrent runs.
        newAuthThread(serverUrl, username, callback, postLogin, shouldRefreshCsrf, shouldSsoPortal).start();
    }

    /**
     * Runs DeregisterAccessRefreshTokenTask.
     */
    public void startOAuthTask(String action, String payload, OAuthCredentialBean cachedCredentialBean, OAuthTokenBean tokenBean) {
        newOAuthThread(action, payload, cachedCredentialBean, tokenBean).start();
    }

    public void startOidcLogin(String payload, AuthListener authListener) {
        newOidcLoginThread(payload, authListener).start();
    }

    public void startLogout(AuthListener authListener) {
        newLogoutThread(authListener).start();
    }

    public void startPostOAuth(@NonNull OAuthCredentialBean cachedCreds, boolean forceRefresh) {
        createPostOAuthThread(cachedCreds, forceRefresh).start();
    }

    /**
     * The start methods only call start() on what these factories return, so overriding a factory
     * changes what runs.
     */
    protected Thread createPostOAuthThread(@NonNull OAuthCredentialBean cachedCreds, boolean forceRefresh) {
        // forceRefresh ends up as the saveTokens flag of SessionTokenResponseHandler.
        return new Thread(new SessionTokenTask(cachedCreds, forceRefresh, manager));
    }

    protected Thread newAuthThread(String serverUrl, String username, AuthListener callback,
                                   boolean postLogin, boolean shouldRefreshCsrf, boolean shouldSsoPortal) {
        return new Thread(new AuthenticationTask(serverUrl, username, callback, postLogin,
                shouldRefreshCsrf, shouldSsoPortal, manager));
    }

    protected Thread newOAuthThread(String action, String payload, OAuthCredentialBean cachedCredentialBean, OAuthTokenBean tokenBean) {
        return new Thread(new DeregisterAccessRefreshTokenTask(action, payload, cachedCredentialBean, tokenBean, manager));
    }

    //call to logout
    protected Thread newLogoutThread(AuthListener authListener) {
        return new Thread(new LogoutTask(manager, authListener));
    }
    //call to login
    protected Thread newOidcLoginThread(String payload, AuthListener authListener) {
        return new Thread(new OidcLoginTask(payload, manager, authListener));
    }
}
