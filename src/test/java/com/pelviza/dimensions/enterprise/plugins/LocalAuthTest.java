/*
 * Tests the LocalAuth plug-in's device authentication through PluginHost. open calls an action,
 * waits for the activity the plug-in starts for a result, builds that DeviceAuthenticationActivity
 * from the captured intent and returns its BiometricPrompt. The test drives the prompt with
 * ShadowBiometricPrompt. returned hands the finished activity's result back to MainActivity and
 * reads the plug-in's reply. open must come before returned, which uses the request and auth that
 * open stores.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;

import com.adp.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.deviceauthentication.DeviceAuthenticationActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalAuthTest extends PluginHost {

    /**
     * The start-for-result captured by open; returned reuses its intent.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * The activity built by the latest open; returned waits for it to finish.
     */
    private DeviceAuthenticationActivity auth;

    /** The activity manager opens the activity the plug-in started for a result. */
    private BiometricPrompt open(String action, Object... args) throws Exception {
        call("LocalAuth", action, args);
        // until polls until the shadow reports a start-for-result, and the assignment keeps it for
        // returned.
        until(() -> (request = shadowOf(activity).getNextStartedActivityForResult()) != null);
        auth = Robolectric.buildActivity(DeviceAuthenticationActivity.class, request.intent).setup().get();
        return ShadowBiometricPrompt.getCurrentPrompt();
    }

    /** The activity finishes and its result goes back to MainActivity. */
    private String returned(PluginResult.Status status) throws Exception {
        until(auth::isFinishing);
        // Passing the activity's result code and intent back to MainActivity is what completes the
        // plug-in's call.
        shadowOf(activity).receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        // The last result's status must equal the ordinal of the expected Cordova status.
        assertEquals(status.ordinal(), results.get(results.size() - 1).getStatus());
        return last().getString("msg");
    }

    @Test
    public void bioAuthWithATitleReturnsTheSensorsSuccess() throws Exception {
        BiometricPrompt prompt = open("bioAuth", "Sign the timecard");
        assertEquals("Sign the timecard", prompt.getTitle());
        // bioAuth allows weak biometrics only.
        assertEquals(Authenticators.BIOMETRIC_WEAK, prompt.getAllowedAuthenticators());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(activity.getString(R.string.local_auth_success_msg), returned(PluginResult.Status.OK));
        assertEquals(true, last().getBoolean("status"));
    }

    @Test
    public void anyAuthOffersTheDeviceCredentialAndReturnsTheUsersCancel() throws Exception {
        BiometricPrompt prompt = open("anyAuth");
        assertEquals(activity.getString(R.string.auth_required), prompt.getTitle());
        // anyAuth adds the device credential, and with no title given the prompt shows the app's
        // auth_required text.
        assertEquals(Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL, prompt.getAllowedAuthenticators());
        // A single failed match keeps the prompt open; the sleep gives the activity time in which
        // it must not finish.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        Thread.sleep(200);
        assertFalse(auth.isFinishing());
        // The device's error text is passed back as the message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by user");
        assertEquals("Cancelled by user", returned(PluginResult.Status.ERROR));

        // The plug-in does not handle faceAuth: the call returns false and replies with status
        // false and an empty message.
        assertFalse(call("LocalAuth", "faceAuth"));
        assertEquals("{\"status\":false,\"msg\":\"\"}", last().toString());
    }

    @Test
    public void errorsWithoutDeviceTextGetTheAppsMessages() throws Exception {
        open("bioAuth");
        // The negative button and lockout map to the app's own strings, and the lockout's empty
        // device text is replaced as well.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "Cancel");
        assertEquals(activity.getString(R.string.local_auth_error_canceled_msg), returned(PluginResult.Status.ERROR));
        open("bioAuth");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "");
        assertEquals(activity.getString(R.string.local_auth_error_lockout_msg), returned(PluginResult.Status.ERROR));
    }
}
