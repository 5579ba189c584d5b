/*
 * Stand-in for Tencent Soter (com.tencent.soter, the device's biometric service; no registry serves
 * it): what a successful verification gives, here the matched finger's id (fid).
 */
package com.tencent.soter.core.model;

public class SoterSignatureResult {
    private final String fid;

    public SoterSignatureResult(String fid) {
        this.fid = fid;
    }

    public String getFid() {
        return fid;
    }
}
