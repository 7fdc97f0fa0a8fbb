/*
 * Loads the launch page into the Cordova web view once the base activity has finished its own
 * creation.
 */
package com.pelviza.dimensions.enterprise;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host: loads the launch page from config.xml, whose plug-ins the page then calls.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
