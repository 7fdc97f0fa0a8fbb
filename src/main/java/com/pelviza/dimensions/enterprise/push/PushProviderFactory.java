/*
 * Process-wide singleton that picks the push provider lazily. The first getProvider call checks
 * whether Google Play Services is available and creates an FCM or a no-op provider. That choice is
 * cached and reused, so a later change in availability is not picked up.
 */
package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.util.GooglePlayServicesChecker;

public class PushProviderFactory {
    private static PushProviderFactory instance = new PushProviderFactory();

    public static PushProviderFactory getInstance() {
        return instance;
    }

    private PushNotificationProvider provider = null;

    /**
     * Synchronized so that concurrent first calls cannot create two providers.
     */
    public synchronized PushNotificationProvider getProvider() {
        if (provider == null) {
            if (isFcmEnabled()) {
                provider = new FCMPushNotificationProvider();
            } else {
                provider = new NoOpPushNotificationProvider();
            }
        }

        return provider;
    }

    protected boolean isFcmEnabled() {
        return GooglePlayServicesChecker.getInstance().isPlayServicesAvailable();
    }
}
