/*
 * Records what was captured at a login: an id, two urls, an offline bundle path, a display name,
 * three times and three flags. Each getter returns its field as stored, and nothing is computed
 * from other fields. Time units are not fixed by this class.
 */
package com.pelviza.dimensions.enterprise.punch.offline;

/**
 * Plain holder with no checks. Fields default to 0, false or null, and setters store values as
 * given. No order is enforced between lastLoginTime, serverTimeAtLogin and deviceUptimeAtLogin.
 * The rebootSinceLastLogin, secureAppHeaderAllowed and sessionServer flags are independent, and
 * nothing here keeps them consistent with each other.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SyncRecord {

    // Nothing here makes this id unique or checks that it was set.
    private int id;
    private boolean rebootSinceLastLogin;
    private boolean secureAppHeaderAllowed;
    private boolean sessionServer;
    // No unit is set for these three times. Callers comparing them must treat all three in the
    // same unit.
    private long lastLoginTime;
    private long serverTimeAtLogin;
    private long deviceUptimeAtLogin;
    // url and fullSessionUrl are stored separately, and neither is derived from the other.
    private String url;
    private String fullSessionUrl;
    // Stored as text only; nothing here checks that the path exists.
    private String offlineBundlePath;
    private String displayName;

    // ------------------------------------------------------------------------

    public long getDeviceUptimeAtLogin() {
        return deviceUptimeAtLogin;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullSessionUrl() {
        return fullSessionUrl;
    }

    public int getId() {
        return id;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public String getOfflineBundlePath() {
        return offlineBundlePath;
    }

    // Returns the stored flag only. It is not worked out from deviceUptimeAtLogin or any other
    // field.
    public boolean isRebootSinceLastLogin() {
        return rebootSinceLastLogin;
    }

    public long getServerTimeAtLogin() {
        return serverTimeAtLogin;
    }

    public boolean isSessionServer() {
        return sessionServer;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSecureAppHeaderAllowed() {
        return secureAppHeaderAllowed;
    }

    // ------------------------------------------------------------------------

    public void setDeviceUptimeAtLogin(final long value) {
        deviceUptimeAtLogin = value;
    }

    public void setDisplayName(final String value) {
        displayName = value;
    }

    public void setFullSessionUrl(final String value) {
        fullSessionUrl = value;
    }

    public void setId(final int value) {
        id = value;
    }

    public void setLastLoginTime(final long value) {
        lastLoginTime = value;
    }

    public void setOfflineBundlePath(final String value) {
        offlineBundlePath = value;
    }

    public void setRebootSinceLastLogin(final boolean value) {
        rebootSinceLastLogin = value;
    }

    public void setSecureAppHeaderAllowed(final boolean value) {
        secureAppHeaderAllowed = value;
    }

    public void setServerTimeAtLogin(final long value) {
        serverTimeAtLogin = value;
    }

    public void setSessionServer(final boolean value) {
        sessionServer = value;
    }

    public void setUrl(final String value) {
        url = value;
    }
}
