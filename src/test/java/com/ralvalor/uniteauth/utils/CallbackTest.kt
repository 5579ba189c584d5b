/*
 * Checks what the calling app receives by scheme when a link flow ends, and how
 * VerifyCallingAppUtil judges the app behind a scheme. setUp signs zhangsan in so that a demo-pwd
 * link completes without showing a page. back opens such a link with extra query parameters, waits
 * for the init screen to close, and returns the data URI of the activity started for the calling
 * app.
 */
package com.ralvalor.uniteauth.utils

import com.ralvalor.uniteauth.TestSupport
import com.ralvalor.uniteauth.TestSupport.openLink
import com.ralvalor.uniteauth.TestSupport.signIn
import com.ralvalor.uniteauth.data.net.model.LoginResponse
import com.ralvalor.uniteauth.jar.IRealCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder

/** What reaches the calling app by scheme, and the check of the app behind a scheme. */
@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.freshFlow()
        signIn("zhangsan") // demo-pwd's prompt 0: the kept authorizeId signs in without a page
    }

    /** The link with [query] (demo-pwd's, state s1) ends; what the calling app is sent. */
    private fun back(query: String): String {
        // Only the query tail varies; state s1 is fixed, and the expected URIs contain it.
        val init = openLink("s1", "client_id=demo-pwd&redirect_uri=pwdapp%3A%2F%2Fcallback&scope=openid&$query")
        TestSupport.idleUntil { init.get().isFinishing }
        init.destroy()
        return shadowOf(app).nextStartedActivity.dataString
    }

    @Test
    fun theCodeGoesThroughTheLinksAgentAndATokenLinkGetsTheTokens() {
        // The agent URL is passed encoded; the result must start with it and carry the real
        // callback, encoded, as real_uri: a 32-hex-digit code and state s1.
        val agent = back("response_type=code&agent=" + "https%3A%2F%2Fagent.example%2Fgo%3F")
        assertTrue(agent, agent.startsWith("https://agent.example/go?real_uri=") && Regex("pwdapp://callback\\?code=[0-9a-f]{32}&state=s1")
            .matches(URLDecoder.decode(agent.substringAfter("real_uri="), "UTF-8")))
        val token = back("response_type=token")
        // A token link sends a 64-hex-digit access token, then the state, then a 64-hex-digit id
        // token.
        assertTrue(token, Regex("pwdapp://callback\\?accessToken=[0-9a-f]{64}&state=s1&idToken=[0-9a-f]{64}").matches(token))
    }

    @Test
    fun aBinderCallLeavesNoTokenForALaterLinksError() {
        val util = CallbackAppUtil.getInstance()
        util.setRealCallback(object : IRealCallback.Stub() {
            override fun callback(state: String?, errorCode: Int, code: String?, extra: String?) {}
        })
        // Tokens saved and then delivered through the binder callback; the later link's error URI
        // must carry neither of them.
        util.saveLoginResponse(LoginResponse().apply { access_token = "a1"; id_token = "i1" })
        util.callbackApp(app)
        val init = openLink("s2", "client_id=demo-pwd&redirect_uri=pwdapp%3A%2F%2Fcallback&response_type=code&scope=profile")
        TestSupport.idleUntil { init.get().isFinishing }
        init.destroy()
        assertEquals("pwdapp://callback?error=invalid_scope&state=s2", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun verifyBySchemePassesOnlyTheOneAppWithTheRightFingerprint() {
        val fingerprint = "1897F86ECA544854EBF9DD2CDD58FBEAFC54565C" // demo-pwd's, as the server records it
        // The check passes for the right package and fingerprint, fails for a wrong fingerprint,
        // and fails once a second app also handles pwdapp.
        assertTrue(VerifyCallingAppUtil.verifyByScheme("pwdapp://callback", "com.example.pwdapp", fingerprint))
        assertFalse(VerifyCallingAppUtil.verifyByScheme("pwdapp://callback", "com.example.pwdapp", "00"))
        TestSupport.installOtherApp("pwdapp")
        assertFalse(VerifyCallingAppUtil.verifyByScheme("pwdapp://callback", "com.example.pwdapp", fingerprint))
    }
}
