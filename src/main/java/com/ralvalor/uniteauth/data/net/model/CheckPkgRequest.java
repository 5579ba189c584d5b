/*
 * Request body for checkPkgSign: the calling app's package name and signature, written by Gson
 * under these field names.
 */
package com.ralvalor.uniteauth.data.net.model;

public class CheckPkgRequest {
    private String pkgName;
    private String pkgSign;

    public String getPkgName() { return pkgName; }
    public void setPkgName(String pkgName) { this.pkgName = pkgName; }
    public String getPkgSign() { return pkgSign; }
    public void setPkgSign(String pkgSign) { this.pkgSign = pkgSign; }
}
