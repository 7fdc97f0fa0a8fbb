package com.pelviza.dimensions.enterprise.auth;

import com.pelviza.dimensions.enterprise.network.ResourceFactory;

/**
 * Runnable that starts up the authentication process at background priority.
 *
 */
public class AuthenticationTask implements Runnable {
    /**
     * The dispatcher is fetched from this factory when run executes, not at construction.
     */
    private final ResourceFactory manager;
    private final String serverUrl;
    private final String username;
    private final AuthListener callback;
    private final boolean postLogin;
    private final boolean shouldRefreshCsrf;
    private final boolean shouldSsoPortal;

    /**
     * Constructor for the AuthenticationTask object
     *
     * @param serverUrl       server url
     * @param username        user name
     * @param callback        onSuccess/onFailure event handler
     * @param postLogin       set true for post login flag
     * @param shouldRefreshCsrf CSRF refresh flag passed on to the dispatcher
     * @param shouldSsoPortal SSO portal flag passed on to the dispatcher
     * @param resourceFactory provides the dispatcher that performs the authentication
     */
    public AuthenticationTask(String serverUrl, String username, AuthListener callback,
                              boolean postLogin, boolean shouldRefreshCsrf, boolean shouldSsoPortal,
                              ResourceFactory resourceFactory) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.callback = callback;
        this.postLogin = postLogin;
        this.shouldRefreshCsrf = shouldRefreshCsrf;
        this.shouldSsoPortal = shouldSsoPortal;
        this.manager = resourceFactory;
    }

    @Override
    public void run() {
        // This lowers the priority of the calling thread. Run it on its own thread, as AuthStarter
        // does, never on the main thread, or the UI thread is demoted.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Arguments are forwarded unchanged. The outcome arrives through callback, not through a
        // return value.
        manager.getDispatcher().authenticate(serverUrl, username, callback, postLogin,
                shouldRefreshCsrf, shouldSsoPortal);
    }

}
