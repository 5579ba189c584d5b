/*
 * Exercises the app's server calls over HTTPS against the sign-in server that TestSupport starts
 * once per JVM. It covers an auth mode lookup, refusing a host the certificate does not name, and
 * a password login followed by an auth code got with the session that login saved. Login runs on
 * UserLoginThread and reports through the message code of a main looper handler, which the test
 * pumps until it arrives.
 */
package com.ralvalor.uniteauth.domain

import android.os.Handler
import android.os.Looper
import com.ralvalor.uniteauth.TestSupport
import com.ralvalor.uniteauth.data.local.UacPreference
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.UserInfoUtil
import com.ralvalor.uniteauth.net.RetrofitOkClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit.client.Request
import javax.net.ssl.SSLPeerUnverifiedException

/** The API over HTTPS against the stand-in sign-in server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class ServerApiTest {

    @Before
    fun setUp() {
        TestSupport.signInServer()
    }

    @Test
    fun getAuthMode() {
        assertEquals(0, AuthModeManager.getInstance().getAuthMode("demo-pwd"))
        assertTrue(AuthModeUtil.getInstance().isUserPwdAuthMode)
        // An app id the server does not know gives -8 instead of throwing.
        assertEquals(-8, AuthModeManager.getInstance().getAuthMode("no-such-app"))
    }

    @Test
    fun aServerUnderANameItsCertificateDoesNotHoldIsRefused() {
        val request = Request("GET", "https://127.1:18443/uas/challenge", emptyList(), null)
        assertThrows(SSLPeerUnverifiedException::class.java) { RetrofitOkClient.INSTANCE.okClient.execute(request) }
    }

    private fun login(name: String): Int {
        var what: Int? = null
        // The handler runs on the main looper that idleUntil pumps on this thread, so what is
        // written and read on one thread. Returning true marks the message handled.
        UserLoginThread(Handler(Looper.getMainLooper()) { what = it.what; true }, name, "secret", "demo-pwd", "r1").start()
        TestSupport.idleUntil { what != null }
        return what!!
    }

    @Test
    fun loginThenAuthCodeBySession() {
        // An unknown user gives 16916. After zhangsan succeeds, the saved sub is that user's
        // record on the server.
        assertEquals(16916, login("nobody"))
        assertEquals(0, login("zhangsan"))
        assertEquals("7f3c2a10-0001", UserInfoUtil.getInstance().sub)
        assertEquals(0, UserAuthCodeManager().getAuthCode("demo-pwd", "r2"))
        UacPreference.getInstance().setSessionId("no-such-session")
        // Overwriting the stored session with an unknown one gives 16919, which shows the code
        // request uses the stored session.
        assertEquals(16919, UserAuthCodeManager().getAuthCode("demo-pwd", "r3"))
    }
}
