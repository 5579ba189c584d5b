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
}
