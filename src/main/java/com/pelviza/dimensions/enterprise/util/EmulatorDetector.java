/*
 * Reports a device as an emulator when its telephony service gives the operator name the
 * emulator's radio uses. The context is kept from construction for every check.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/*
Performs the check for emulator devices based on what the device's services report,
beside the build information that DeviceInfoChecker reads.
*/
public class EmulatorDetector {

    private static final String EMULATOR_OPERATOR_NAME = "Android";

    private final Context context;

    public EmulatorDetector(Context context) {
        this.context = context;
    }

    /*
    The emulator's radio reports the operator name "Android"; a device without telephony reports none.
    @return true if the device is an emulator
    */
    public boolean isEmulator() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives false instead of failing, and calling equals on the
        // constant also gives false when the operator name is null.
        return telephonyManager != null && EMULATOR_OPERATOR_NAME.equals(telephonyManager.getNetworkOperatorName());
    }
}
