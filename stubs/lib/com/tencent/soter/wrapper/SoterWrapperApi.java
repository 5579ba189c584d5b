/*
 * Stand-in for Tencent Soter (com.tencent.soter, the device's biometric service; no registry serves
 * it): verifies a finger through the platform's FingerprintManager and reports the matched
 * finger's id as the fid. Result codes: 0 success, 1007 scene not initialised (init first),
 * 1020 cancelled, 1021 locked after too many failures, else the platform's error code.
 */
package com.tencent.soter.wrapper;

import android.content.Context;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;

import com.tencent.soter.core.model.SoterSignatureResult;
import com.tencent.soter.wrapper.wrap_biometric.SoterBiometricStateCallback;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessAuthenticationResult;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessCallback;
import com.tencent.soter.wrapper.wrap_task.AuthenticationParam;

import java.util.HashSet;
import java.util.Set;

public class SoterWrapperApi {

    private static final Set<Integer> supportedScenes = new HashSet<>();

    /** Whether the device can verify fingers: hardware present, fingers enrolled. */
    public static boolean init(Context context, int scene) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        boolean supported = manager != null && manager.isHardwareDetected()
                && manager.hasEnrolledFingerprints();
        synchronized (supportedScenes) {
            if (supported) {
                supportedScenes.add(scene);
            } else {
                supportedScenes.remove(scene);
            }
        }
        return supported;
    }

    public static void requestAuthorizeAndSign(
            final SoterProcessCallback<SoterProcessAuthenticationResult> callback,
            AuthenticationParam param) {
        synchronized (supportedScenes) {
            if (!supportedScenes.contains(param.getScene())) {
                callback.onResult(new SoterProcessAuthenticationResult(1007, null));
                return;
            }
        }
        final SoterBiometricStateCallback state = param.getSoterBiometricStateCallback();
        FingerprintManager manager = param.getContext().getSystemService(FingerprintManager.class);
        // The finger is matched with no CryptoObject and no challenge is signed, so a success
        // carries only the fid, unlike Soter, whose result also holds a signature made with the
        // scene's authentication key.
        manager.authenticate(null, param.getSoterBiometricCanceller().getSignalObj(), 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        int errCode = errorCode;
                        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                                || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                            state.onAuthenticationCancelled();
                            errCode = 1020;
                        } else {
                            state.onAuthenticationError(errorCode, errString);
                            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                                    || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                                errCode = 1021;
                            }
                        }
                        callback.onResult(new SoterProcessAuthenticationResult(errCode, null));
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        state.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        state.onAuthenticationSucceed();
                        Fingerprint finger = result.getFingerprint();
                        String fid = finger == null ? "" : String.valueOf(finger.getBiometricId());
                        callback.onResult(new SoterProcessAuthenticationResult(0,
                                new SoterSignatureResult(fid)));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        state.onAuthenticationFailed();
                    }
                }, null);
        state.onStartAuthentication();
    }
}
