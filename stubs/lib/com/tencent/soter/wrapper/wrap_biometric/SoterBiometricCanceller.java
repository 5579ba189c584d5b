/*
 * Stand-in for Tencent Soter (com.tencent.soter, the device's biometric service; no registry serves
 * it): cancels a request in flight.
 */
package com.tencent.soter.wrapper.wrap_biometric;

import android.os.CancellationSignal;

public class SoterBiometricCanceller {
    private final CancellationSignal signal = new CancellationSignal();

    public CancellationSignal getSignalObj() {
        return signal;
    }

    public void asyncCancelBiometricAuthentication() {
        signal.cancel();
    }
}
