package com.ralvalor.uniteauth

import android.os.Looper
import com.ralvalor.uniteauth.standin.SignInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    /**
     * Installs the server's app demo-pwd as the calling app: package com.example.pwdapp, signed with
     * the bytes of its package name (apps.json keeps that fingerprint), with an activity for its
     * scheme pwdapp://.
     */
    @JvmStatic
    fun installPwdApp(): String {
        val pkg = "com.example.pwdapp"
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(android.content.pm.PackageInfo().apply {
            packageName = pkg
            signatures = arrayOf(android.content.pm.Signature(pkg.toByteArray()))
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "PwdApp" }
        })
        val callback = android.content.ComponentName(pkg, "$pkg.CallbackActivity")
        pm.addActivityIfNotPresent(callback)
        pm.addIntentFilterForActivity(callback, android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply {
            addCategory(android.content.Intent.CATEGORY_DEFAULT)
            addDataScheme("pwdapp")
        })
        return pkg
    }
}
