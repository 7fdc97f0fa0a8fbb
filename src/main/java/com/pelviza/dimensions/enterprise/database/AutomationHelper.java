/*
 * Holds canned automation overrides for Wi-Fi identity, geo location, geo accuracy and an EMM
 * dictionary in one shared instance, chosen by string commands. executeCommand routes a command
 * name and a preset value ("1" to "3") to an apply method, which fills the matching fields and
 * sets that group's flag. hasValue reports the flag, and each getter returns its value only when
 * the flag is set. executeCommand, hasValue and the getters first check isReleaseBuild; since it
 * returns true, executeCommand and the getters throw IllegalStateException and hasValue returns
 * false.
 */
package com.pelviza.dimensions.enterprise.database;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.config.EmmConfig;
import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.logging.Logs;

/**
 * Helper class that holds data that can be used to detect UI Automation specific requests and override the
 * behavior of the components. It stores Wifi, Geo-Location, Geo-Accuracy and EMM dictionary information.
 */
public class AutomationHelper {

    private static final String LOG_PREFIX = "AutomationHelper::";
    private static final String RELEASE_MESSAGE = "The current build is a release build, should not be calling AutomationHelper getter methods";

    /**
     * Command names accepted by executeCommand; all except READ_APP_ID_COMMAND are also answered
     * by hasValue.
     */
    public static final String WIFI_COMMAND = "SET_WIFI";
    public static final String GEO_LOC_COMMAND = "SET_GEO_LOC";
    public static final String GEO_ACCURACY_COMMAND = "SET_GEO_ACCURACY";
    public static final String EMM_DICT_COMMAND = "SET_EMM_DICT";
    public static final String READ_APP_ID_COMMAND = "READ_APP_ID";

    /**
     * Eagerly created at class load; every caller shares these fields, and nothing synchronizes
     * access to them.
     */
    private static final AutomationHelper INSTANCE = new AutomationHelper();

    /**
     * Each value group has its own flag, and the getters test the flag rather than the value,
     * because null strings and zero coordinates are also the unset defaults.
     */
    private String ssid = null;
    private String bssid = null;
    private boolean wifiSet = false;

    private double latitude = 0;
    private double longitude = 0;
    private boolean geoLocSet = false;

    /**
     * -1 is the value before any accuracy preset has been applied.
     */
    private float geoAccuracy = -1f;
    private boolean geoAccuracySet = false;

    private String emmDict = null;
    private boolean emmDictSet = false;

    private AutomationHelper() {
    }

    /**
     * Presets 1 to 3 build a JSON object string keyed by the tenant URL key from EmmConfig.keys;
     * presets 2 and 3 add the read-only key with "false" or "true". Any other value clears both
     * the dictionary and the flag, and a null value makes the String switch throw
     * NullPointerException.
     */
    private void applyEmmDict(String value) {
        // The flag is set before the switch, so the default branch must reset it.
        emmDictSet = true;
        switch (value) {
            case "1":
                emmDict = "{\"" + EmmConfig.keys.getTenantUrlKey() + "\":\"" + "https://adsi.maybe.noti\"" + "}";
                break;
            case "2":
                emmDict = "{\"" + EmmConfig.keys.getTenantUrlKey() + "\":\"" + "https://adsi.maybe.noti" +
                        "\",\"" + EmmConfig.keys.getReadOnlyTenantUrlKey() + "\":\"false\"}";
                break;
            case "3":
                emmDict = "{\"" + EmmConfig.keys.getTenantUrlKey() + "\":\"" + "https://adsi.maybe.noti" +
                        "\",\"" + EmmConfig.keys.getReadOnlyTenantUrlKey() + "\":\"true\"}";
                break;
            default:
                emmDict = null;
                emmDictSet = false;
        }
    }

    /**
     * Presets map to 10, 100 and 250; any other value clears only the flag and leaves the previous
     * geoAccuracy in place.
     */
    private void applyGeoAccuracy(String value) {
        geoAccuracySet = true;
        switch (value) {
            case "1":
                geoAccuracy = 10;
                break;
            case "2":
                geoAccuracy = 100;
                break;
            case "3":
                geoAccuracy = 250;
                break;
            default:
                geoAccuracySet = false;
        }
    }

    /**
     * Presets set a matching latitude and longitude pair. An unknown value keeps the old
     * coordinates but clears both the location flag and geoAccuracySet.
     */
    private void applyGeoLoc(String value) {
        geoLocSet = true;
        switch (value) {
            case "1":
                latitude = 41.11111111;
                longitude = -41.11111111;
                break;
            case "2":
                latitude = 42.222222;
                longitude = -42.222222;
                break;
            case "3":
                latitude = 43.333333;
                longitude = -43.333333;
                break;
            default:
                geoLocSet = false;
                geoAccuracySet = false;
        }
    }

    /**
     * Presets set an ssid and bssid pair together; any other value nulls both and clears the flag.
     */
    private void applyWifi(String value) {
        wifiSet = true;
        switch (value) {
            case "1":
                ssid = "ssidone";
                bssid = "01:01:01:01:01:01";
                break;
            case "2":
                ssid = "ssidtwo";
                bssid = "02:02:02:02:02:02";
                break;
            case "3":
                ssid = "ssidthree";
                bssid = "03:03:03:03:03:03";
                break;
            default:
                ssid = null;
                bssid = null;
                wifiSet = false;
        }
    }

    public static AutomationHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the installation id for the application instance; on InstallationException it logs
     * and returns "", so callers see the same result as for an empty id.
     */
    protected String readAppId() {
        String retId = "";
        try {
            retId = InstallationId.getOrCreateId(WFDimensions.getInstance());
        } catch (InstallationException e) {
            Logs.error(LOG_PREFIX + "There was an error reading the UUID", e);
        }
        return retId;
    }

    public String getBssid() {
        // The same exception and release message are thrown when the Wi-Fi flag is unset, not only
        // in a release build.
        if (isReleaseBuild() || !wifiSet) {
            throw new IllegalStateException(RELEASE_MESSAGE);
        }
        return bssid;
    }

    public String getEmmDict() {
        if (isReleaseBuild() || !emmDictSet) {
            throw new IllegalStateException(RELEASE_MESSAGE);
        }
        return emmDict;
    }

    public float getGeoAccuracy() {
        if (isReleaseBuild() || !geoAccuracySet) {
            throw new IllegalStateException(RELEASE_MESSAGE);
        }
        return geoAccuracy;
    }

    public double getLatitude() {
        if (isReleaseBuild() || !geoLocSet) {
            throw new IllegalStateException(RELEASE_MESSAGE);
        }
        return latitude;
    }

    public double getLongitude() {
        if (isReleaseBuild() || !geoLocSet) {
            throw new IllegalStateException(RELEASE_MESSAGE);
        }
        return longitude;
    }

    public String getSsid() {
        if (isReleaseBuild() || !wifiSet) {
            throw new IllegalStateException(RELEASE_MESSAGE);
        }
        return ssid;
    }

    /**
     * Executes an automation command and stores the value
     * @param command The command to execute
     * @param value The value to store
     * @return A string result of the command.
     */
    public String executeCommand(@NonNull String command, String value) {
        // The command and value are logged before the throw, so rejected calls remain traceable.
        if (isReleaseBuild()) {
            Logs.warn(LOG_PREFIX + "Trying to set an automation value in a release build. Command: " + command + ", value: " + value);
            throw new IllegalStateException(RELEASE_MESSAGE);
        }

        // Find the right automation information to store and return
        switch (command) {
            case WIFI_COMMAND:
                applyWifi(value);
                break;
            case GEO_LOC_COMMAND:
                applyGeoLoc(value);
                break;
            case GEO_ACCURACY_COMMAND:
                applyGeoAccuracy(value);
                break;
            // The only command that returns data; it ignores value and stores nothing.
            case READ_APP_ID_COMMAND:
                return readAppId();
            case EMM_DICT_COMMAND:
                applyEmmDict(value);
                break;
            default:
                // Unknown commands are logged and answered with "", the same result the setter
                // commands give.
                Logs.error(LOG_PREFIX + "Non-accepted automation command: " + command);
                return "";
        }

        // No results to be delivered
        return "";
    }

    /**
     * This method returns if a specific command is populated
     * @param key The keyword for the command to search for
     * @return if the command is available or not
     */
    public boolean hasValue(@NonNull String key) {
        // Returns false in a release build and for unknown keys; READ_APP_ID_COMMAND falls into
        // the default branch and is logged as an error.
        if (!isReleaseBuild()) {
            switch (key) {
                case WIFI_COMMAND:
                    return wifiSet;
                case GEO_LOC_COMMAND:
                    return geoLocSet;
                case GEO_ACCURACY_COMMAND:
                    return geoAccuracySet;
                case EMM_DICT_COMMAND:
                    return emmDictSet;
                default:
                    Logs.error(LOG_PREFIX + "No automation value set for command: " + key);
            }
        }
        return false;
    }

    // Always treated as a release build, so automation values are never applied.
    public boolean isReleaseBuild() {
        return true;
    }
}
