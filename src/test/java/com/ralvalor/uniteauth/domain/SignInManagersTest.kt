/*
 * Tests the sign-in managers against the sign-in server and freshly reset virtual cards: card PIN
 * auth codes, password login and certificate login. runnable builds GetAuthCodeRunnable for
 * demo-card with or without a PIN and runs it on the test thread. It then idles the main looper so
 * the handler collects the one message code posted. link builds the client_id, redirect_uri,
 * response_type, scope and state parameters the login managers take.
 */
package com.ralvalor.uniteauth.domain

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.ralvalor.multichip.jniapi.VirtualCards
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.TestSupport
import com.ralvalor.uniteauth.UniteAuthConfig
import com.ralvalor.uniteauth.utils.CallbackAppUtil
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import com.ralvalor.uniteauth.utils.UserInfoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class SignInManagersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The virtual card whose kept PIN the test changes through VirtualCards.
     */
    private val card = "C3A1000000000001"

    @Before
    fun setUp() {
        TestSupport.signInServer()
        VirtualCards.reset()
    }

    /** A link's bundle for the server's app [appId]. */
    private fun link(appId: String, redirect: String) = Bundle().apply {
        putString("client_id", appId)
        putString("redirect_uri", redirect)
        putString("response_type", "code")
        putString("scope", "openid")
        putString("state", "s1")
    }

    /** The message GetAuthCodeRunnable sends for [pin] (null: the card's kept PIN). */
    private fun runnable(pin: String? = null): Int {
        val codes = mutableListOf<Int>()
        val handler = Handler(Looper.getMainLooper()) { codes.add(it.what); true }
        val bundle = Bundle().apply { putString("client_id", "demo-card"); putString("random", "r1") }
        (if (pin == null) GetAuthCodeRunnable(app, handler, bundle) else GetAuthCodeRunnable(app, handler, bundle, pin)).run()
        shadowOf(Looper.getMainLooper()).idle()
        return codes.single()
    }

    @Test
    fun getAuthCodeRunnable() {
        // input_pin_flag is set in the private properties of the shared UniteAuthConfig instance.
        // The finally puts "true" back so other tests in the same sandbox see the usual value.
        val properties = UniteAuthConfig::class.java.getDeclaredField("properties")
            .apply { isAccessible = true }.get(UniteAuthConfig.getInstance(app)) as Properties
        properties["input_pin_flag"] = "false"
        try {
            // With the flag false and no PIN given, the runnable reports -114.
            assertEquals(-114, runnable())
        } finally {
            properties["input_pin_flag"] = "true"
        }
        // Wrong PIN 000000 gives -109.
        assertEquals(-109, runnable("000000"))
        // With the kept PIN emptied, the no-PIN call gives -115, while an explicit 123456 gives 0.
        VirtualCards.setKeptPin(card, "")
        assertEquals(-115, runnable())
        assertEquals(0, runnable("123456"))
        // The private authCode of CallbackAppUtil is read by reflection to prove the successful
        // run stored a code.
        val code = CallbackAppUtil::class.java.getDeclaredField("authCode").apply { isAccessible = true }
        assertTrue((code.get(CallbackAppUtil.getInstance()) as String).isNotEmpty())
    }

    @Test
    fun userPwdLogin() {
        val bundle = link("demo-pwd", "pwdapp://callback")
        assertEquals(16916, UserPwdLoginManager().login("nobody", "secret", bundle))
        // After nobody fails with 16916, lisi signs in and becomes the saved user name.
        assertEquals(0, UserPwdLoginManager().login("lisi", "secret", bundle))
        assertEquals("lisi", UserInfoUtil.getInstance().userName)
        // Gesture login: the saved user and password
        assertEquals(0, UserPwdLoginManager().login("", "", bundle))
    }

    @Test
    fun certLogin() {
        val bundle = link("demo-card", "cardapp://callback")
        // Wrong PIN 000000 gives -109 and leaves a PIN error message with 2 tries left.
        assertEquals(-109, CertLoginManager().login(app, "000000", bundle))
        assertEquals(app.getString(R.string.uac_security_password_error_left, "2"), ErrorCodeUtil.getPinErrorMsg())
        // With an empty PIN the login succeeds on the reset card, and the saved user name and sn
        // are the values checked below.
        assertEquals(0, CertLoginManager().login(app, "", bundle))
        assertEquals("zhangsan", UserInfoUtil.getInstance().userName)
        assertEquals("12AB34CD56EF78", UserInfoUtil.getInstance().sn)
    }
}
