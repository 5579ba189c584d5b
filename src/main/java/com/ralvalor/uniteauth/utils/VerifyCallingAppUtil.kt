/*
 * Checks that a scheme URI resolves on the device to exactly one app other than this one, and that
 * this app's package name and certificate fingerprint both match the expected values.
 */
package com.ralvalor.uniteauth.utils

import android.content.Intent
import android.net.Uri
import android.util.Log

import com.ralvalor.uniteauth.ApplicationContext

import java.net.URLDecoder

object VerifyCallingAppUtil {

    /**
     *
     * @param scheme String? Scheme地址
     * @param packageName String? 某个App的包名
     * @param certFingerprint 某个App的证书指纹
     * @return Boolean 参数为空时返回true；否则仅当唯一匹配的应用包名和证书指纹都一致时返回true
     */
    fun verifyByScheme(scheme: String?, packageName: String?, certFingerprint: String?): Boolean {
        if (scheme.isNullOrEmpty() || packageName.isNullOrEmpty() || certFingerprint.isNullOrEmpty()) return true

        val context = ApplicationContext.getContext()
        val intent = Intent()
        var urlDecoderScheme = scheme
        // If decoding throws, the undecoded scheme is parsed as given.
        try {
            urlDecoderScheme = URLDecoder.decode(scheme, "UTF-8")
        } catch (e: Exception) {
            Log.e("VerifySchemeUtil", Log.getStackTraceString(e))
        }

        intent.data = Uri.parse(urlDecoderScheme)
        val packageManager = context.packageManager
        // 获取使用了指定Scheme地址的所有应用的信息
        val resolveInfoList = packageManager.queryIntentActivities(intent, 0)
                .filterNot { it.activityInfo.packageName == context.packageName }
        // This app's own package is removed first. If two or more handlers remain, the scheme is
        // ambiguous, so the check logs their labels and fails.
        if (resolveInfoList.size > 1) {
            val builder = StringBuilder()
            resolveInfoList.forEach { resolveInfo -> builder.append(resolveInfo.activityInfo.loadLabel(packageManager)).append(" ") }
            Log.e("VerifySchemeUtil", "$builder" + "共用了同一个Scheme地址")
            return false
        }

        if (resolveInfoList.size == 1) {
            val resolveInfo = resolveInfoList[0]
            val localPackageName = resolveInfo.activityInfo.packageName
            val localCertFingerprint = CertFingerUtil.getCertFingerStr(context, localPackageName)
            // Both must match: the resolved package name, and the fingerprint that CertFingerUtil
            // reports for that package.
            return localPackageName == packageName && localCertFingerprint == certFingerprint
        }

        // No other app handles the scheme, so there is nothing to compare and the check fails.
        return false
    }
}
