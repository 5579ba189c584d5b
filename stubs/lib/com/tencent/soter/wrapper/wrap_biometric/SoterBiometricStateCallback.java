/*
 * Stand-in for Tencent Soter (com.tencent.soter, the device's biometric service; no registry serves
 * it): the states of a verification in progress.
 */
package com.tencent.soter.wrapper.wrap_biometric;

public interface SoterBiometricStateCallback {
    void onStartAuthentication();

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationSucceed();

    void onAuthenticationFailed();

    void onAuthenticationCancelled();

    void onAuthenticationError(int errorCode, CharSequence errString);
}
