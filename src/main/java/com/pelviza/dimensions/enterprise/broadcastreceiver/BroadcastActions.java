/*
 * String constants for broadcast intents. Each value carries the app's package name as a prefix,
 * so it stays distinct from names that other apps use.
 */
package com.pelviza.dimensions.enterprise.broadcastreceiver;

/**
 * Broadcast intent constants
 */
public final class BroadcastActions {
    /**
     * The constructor is private and the class is final, so the class only holds constants and is
     * never instantiated.
     */
    private BroadcastActions() {
    }

    public static final String OAUTH_FOR_NOTIFICATION_ACTION = "com.pelviza.dimensions.enterprise.OAUTH_FOR_NOTIFICATION_ACTION";
    public static final String LAUNCH_APP = "com.pelviza.dimensions.enterprise.LAUNCH_APP";
    public static final String NOTIFICATION_ACTION = "com.pelviza.dimensions.enterprise.NOTIFICATION_ACTION";

    /**
     * These share the same prefix rule as the constants above. Changing a value breaks any sender
     * and receiver that still use the old string.
     */
    public static final String NOTIFICATION_NAV = "com.pelviza.dimensions.enterprise.NOTIFICATION_NAV";
    public static final String ACTION_PAYLOAD = "com.pelviza.dimensions.enterprise.ACTION_PAYLOAD";
    public static final String ACTION_DISPLAY_NAME = "com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME";
    public static final String NOTIFICATION_ID = "com.pelviza.dimensions.enterprise.NOTIFICATION_ID";
    public static final String NOTIFICATION_TITLE = "com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE";
    public static final String POST_OAUTH_LOGIN = "com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN";
    public static final String POST_APP_LOGIN = "com.pelviza.dimensions.enterprise.POST_APP_LOGIN";
    public static final String PERSON_ID = "com.pelviza.dimensions.enterprise.PERSON_ID";
    public static final String TENANT_ID = "com.pelviza.dimensions.enterprise.TENANT_ID";
}
