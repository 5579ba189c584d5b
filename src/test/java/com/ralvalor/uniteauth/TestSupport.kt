package com.ralvalor.uniteauth

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvalor.uniteauth.standin.SignInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Shared test set-up: keep each helper here, used by several tests. */
object TestSupport {

    /** Runs the main looper until [done] holds: Dispatchers.IO and the app's threads run for real. */
    @JvmStatic
    @JvmOverloads
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * The stand-in sign-in server (stubs/server, data in stubs/server/data) on the port of the
     * setting server_url (18443), started once per JVM; the JVM's exit stops it. One started from
     * another Robolectric sandbox (other classes) is stopped and started again from this one's.
     */
    @JvmStatic
    fun signInServer(): SignInServer = synchronized(System.getProperties()) {
        val running = System.getProperties()["uniteauth.standin"]
        if (running is SignInServer) return running
        running?.javaClass?.getMethod("stop")?.invoke(running)
        val url = UniteAuthConfig.getInstance(RuntimeEnvironment.getApplication()).serverUrl
        SignInServer(java.net.URI(url).port).start().also { System.getProperties()["uniteauth.standin"] = it }
    }

    /** The calling apps' signing certificates, whose fingerprints the server's app records hold. */
    private val callingAppSignatures = mapOf("com.example.pwdapp" to "cafe0001", "com.example.cardapp" to "cafe0002")

    /**
     * Installs the calling app that the server records for [clientId] (stubs/server/data/apps.json):
     * its package, signing certificate and an activity that handles its scheme; [apk], when given,
     * holds its assets (token.pro). Returns the package.
     */
    @JvmStatic
    @JvmOverloads
    fun installCallingApp(clientId: String?, apk: File? = null): String {
        val apps: List<Map<String, Any>> = Gson().fromJson(File("stubs/server/data/apps.json").readText(),
            object : TypeToken<List<Map<String, Any>>>() {}.type)
        val record = apps.first { it["appId"] == clientId }
        val pkg = record["appPackageName"] as String
        val info = PackageInfo()
        info.packageName = pkg
        info.applicationInfo = ApplicationInfo().also {
            it.packageName = pkg
            it.name = record["appName"] as String
            it.sourceDir = apk?.path
            it.publicSourceDir = apk?.path
        }
        info.signatures = arrayOf(Signature(callingAppSignatures.getValue(pkg)))
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(info)
        val scheme = Uri.parse(record["appScheme"] as String)
        val filter = IntentFilter(Intent.ACTION_VIEW)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        filter.addDataScheme(scheme.scheme)
        scheme.host?.let { filter.addDataAuthority(it, null) }
        val component = ComponentName(pkg, "$pkg.CallbackActivity")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, filter)
        return pkg
    }
}
