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
    private final String action;
    private final String payload;
    private final AuthListener callback;
    private final boolean postLogin;
    private final boolean oauthFlag;
    private final boolean tenantFlag;

    /**
     * Constructor for the AuthenticationTask object
     *
     * @param action          action string
     * @param payload         payload for the action
     * @param callback        onSuccess/onFailure event handler
     * @param postLogin       set true for post login flag
     * @param oauthFlag       OAuth flag passed on to the dispatcher
     * @param tenantFlag      tenant flag passed on to the dispatcher
     * @param resourceFactory provides the dispatcher that performs the authentication
     */
    public AuthenticationTask(String action, String payload, AuthListener callback,
                              boolean postLogin, boolean oauthFlag, boolean tenantFlag,
                              ResourceFactory resourceFactory) {
        this.action = action;
        this.payload = payload;
        this.callback = callback;
        this.postLogin = postLogin;
        this.oauthFlag = oauthFlag;
        this.tenantFlag = tenantFlag;
        this.manager = resourceFactory;
    }

    @Override
    public void run() {
        // This lowers the priority of the calling thread. Run it on its own thread, as AuthStarter
        // does, never on the main thread, or the UI thread is demoted.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Arguments are forwarded unchanged. The outcome arrives through callback, not through a
        // return value.
        manager.getDispatcher().authenticate(action, payload, callback, postLogin,
                oauthFlag, tenantFlag);
    }

}
