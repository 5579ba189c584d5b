/*
 * Looks up an installed package's info, including its signatures, with GET_SIGNATURES. A
 * NameNotFoundException for an uninstalled package becomes null for callers such as
 * CertFingerUtil.
 */
package com.ralvalor.uniteauth.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfoUtil {

    /**
     * 已安装应用的包信息（含签名），未安装返回null
     */
    public static PackageInfo getPackageInfo(Context context, String pkgName) {
        try {
            return context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
