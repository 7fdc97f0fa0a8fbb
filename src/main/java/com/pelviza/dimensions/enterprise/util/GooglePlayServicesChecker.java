package com.pelviza.dimensions.enterprise.util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.logging.Logs;

/**
 * This determines if Google Play services is available on the device.
 * */
public class GooglePlayServicesChecker {
    
    private static final String TAG = "GoogleDeviceMgr::";
    
    /**
     * Created eagerly when the class loads. The private constructor keeps it the only instance.
     */
    private static GooglePlayServicesChecker instance = new GooglePlayServicesChecker();
    
    private GooglePlayServicesChecker(){
        //Singleton
    }
    
    public static GooglePlayServicesChecker getInstance(){
        return instance;
    }

    /**
    Retrieves instance of google api availability reference.
    */
    protected GoogleApiAvailability getApiAvailability() {
        return GoogleApiAvailability.getInstance();
    }

    /*
    Checks to see if Google Play services is available.
    @return true if Google Play services is available.
     */
    protected boolean checkPlayServices() {
        int status = getApiAvailability().isGooglePlayServicesAvailable(WFDimensions.getInstance());
        // Any status other than SUCCESS, including ones the user could resolve, counts as
        // unavailable. The status is only logged.
        if (status != ConnectionResult.SUCCESS) {
            Logs.debug(TAG + "Google play services status is: " + new ConnectionResult(status));
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Returns true if the Google Play services library is present and the services
     * report success; false otherwise.
     */
    public boolean isPlayServicesAvailable() {

        boolean available = false;
        try {
            // Probing the class first means a build without the Play services library returns
            // false here instead of failing inside checkPlayServices.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            available = checkPlayServices();
        } catch (ClassNotFoundException ex) {
        }
        return available;
    }
    
}
