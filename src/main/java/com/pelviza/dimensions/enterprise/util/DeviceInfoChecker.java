package com.pelviza.dimensions.enterprise.util;

import android.os.Build;

import java.io.File;

/*
Performs the checks for emulator and rooted devices based on the build
information of the running device.
*/
public class DeviceInfoChecker {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    /**
     * Build values come through these protected getters, so a subclass can substitute its own.
     */
    protected String getBrand(){
        return Build.BRAND;
    } 
    
    protected String getDevice(){
        return Build.DEVICE;
    }
    
    protected String getFingerprint(){
        return Build.FINGERPRINT;
    }
    
    protected String getManufacturer(){
        return Build.MANUFACTURER;
    }
                
    protected String getModel(){
        return Build.MODEL;
    }
    
    protected String getProduct(){
        return Build.PRODUCT;
    }

    protected String getTags(){
        return Build.TAGS;
    }
    
    /*
    Checks the device build information to detect if the running device is an emulator.
    @return true if the device is an emulator
    */
    protected boolean isEmulatorBuild(){
        String buildFingerPrint = getFingerprint();
        String model = getModel();
        String manufacturer = getManufacturer();
        String brand = getBrand();
        String device = getDevice();
        String product = getProduct();

        // Any single match marks an emulator. Brand and device must both start with "generic", and
        // an sdk_gphone model also needs a generic device.
        return  buildFingerPrint.startsWith("generic")
                || buildFingerPrint.startsWith("unknown")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for x86")
                || manufacturer.contains("Genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || "google_sdk".equals(product)
                || ((model.contains("sdk_gphone") && device.startsWith("generic")))
                ;
    }
    
    /*
    Checks for a build signed with test keys, or an su binary where rooting tools install it.
    @return true if the device is rooted
    */
    public boolean isRooted(){
        String tags = getTags();
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /*
    Performs default check for emulator build platform.
    */
    public boolean isRunningOnEmulator(){
        // Delegates unchanged, so subclasses can override either method.
        return isEmulatorBuild();
    }
    
}
