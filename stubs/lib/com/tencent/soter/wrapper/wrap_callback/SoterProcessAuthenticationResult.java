/*
 * Stand-in for Tencent Soter (com.tencent.soter, the device's biometric service; no registry serves
 * it): a verification's result code (0 success) and, on success, its signature result.
 */
package com.tencent.soter.wrapper.wrap_callback;

import com.tencent.soter.core.model.SoterSignatureResult;

public class SoterProcessAuthenticationResult {
    public int errCode;
    private final SoterSignatureResult extData;

    public SoterProcessAuthenticationResult(int errCode, SoterSignatureResult extData) {
        this.errCode = errCode;
        this.extData = extData;
    }

    public boolean isSuccess() {
        return errCode == 0;
    }

    public int getErrCode() {
        return errCode;
    }

    public SoterSignatureResult getExtData() {
        return extData;
    }
}
