/*
 * Computes an installed app's signing-certificate fingerprint from the first signature that
 * PackageInfoUtil returns. The result is the SHA-1 digest in uppercase hex with no separators, so
 * 20 bytes give 40 characters. A missing package, an empty signature list or an unavailable SHA-1
 * algorithm all return an empty string.
 */
package com.ralvalor.uniteauth.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CertFingerUtil {

    /**
     * 应用签名证书指纹：第一个签名证书的SHA-1，大写十六进制，无分隔符；应用未安装返回""
     */
    public static String getCertFingerStr(Context context, String pkgName) {
        PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(context, pkgName);
        if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(packageInfo.signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02X keeps leading zeros, so byte 0x0A becomes "0A". It also treats negative
                // bytes as unsigned, so -1 becomes "FF".
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
