/*
 * Stand-in for Tencent Soter (com.tencent.soter, the device's biometric service; no registry serves
 * it): the parameters of a request to SoterWrapperApi.requestAuthorizeAndSign.
 */
package com.tencent.soter.wrapper.wrap_task;

import android.content.Context;

import com.tencent.soter.wrapper.wrap_biometric.SoterBiometricCanceller;
import com.tencent.soter.wrapper.wrap_biometric.SoterBiometricStateCallback;

/**
 * Holds the settings of one verification request, filled in through the nested builder, whose
 * build returns the same object that the setters wrote to.
 */
public class AuthenticationParam {
    private int scene;
    private int biometricType;
    private Context context;
    private SoterBiometricCanceller canceller;
    private String prefilledChallenge;
    private SoterBiometricStateCallback stateCallback;

    public int getScene() {
        return scene;
    }

    public Context getContext() {
        return context;
    }

    public SoterBiometricCanceller getSoterBiometricCanceller() {
        return canceller;
    }

    public SoterBiometricStateCallback getSoterBiometricStateCallback() {
        return stateCallback;
    }

    public static class AuthenticationParamBuilder {
        private final AuthenticationParam param = new AuthenticationParam();

        public AuthenticationParamBuilder setScene(int scene) {
            param.scene = scene;
            return this;
        }

        public AuthenticationParamBuilder setBiometricType(int biometricType) {
            param.biometricType = biometricType;
            return this;
        }

        public AuthenticationParamBuilder setContext(Context context) {
            param.context = context;
            return this;
        }

        public AuthenticationParamBuilder setSoterBiometricCanceller(SoterBiometricCanceller canceller) {
            param.canceller = canceller;
            return this;
        }

        public AuthenticationParamBuilder setPrefilledChallenge(String challenge) {
            param.prefilledChallenge = challenge;
            return this;
        }

        public AuthenticationParamBuilder setSoterBiometricStateCallback(SoterBiometricStateCallback callback) {
            param.stateCallback = callback;
            return this;
        }

        public AuthenticationParam build() {
            return param;
        }
    }
}
