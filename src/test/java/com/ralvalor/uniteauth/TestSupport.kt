package com.ralvalor.uniteauth

import android.os.Looper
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
}
