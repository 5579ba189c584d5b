package com.ralvalor.uniteauth.utils

import android.app.Activity
import com.ralvalor.uniteauth.data.net.model.GetAuthCodeResponse
import com.ralvalor.uniteauth.data.net.model.LoginResponse
import com.ralvalor.uniteauth.jar.IRealCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get() // the app calls back from a screen
    private val util = CallbackAppUtil.getInstance()
    private val got = mutableListOf<List<Any?>>()
    private val binder = object : IRealCallback.Stub() {
        override fun callback(state: String?, errorCode: Int, code: String?, extra: String?) {
            got += listOf(state, errorCode, code, extra)
        }
    }

    @Before
    fun clear() { // a call back by scheme empties what other tests left in the singleton
        util.setRedirectUri("demo://clear")
        util.callbackApp(activity)
        shadowOf(app).clearNextStartedActivities()
    }

    private fun response(code: String, state: String) =
        GetAuthCodeResponse().apply { this.code = code; this.state = state }

    @Test
    fun callbackAppSendsTheCodeToRedirectUriDirectlyOrThroughAgent() {
        util.setRedirectUri("demo://back")
        util.saveAuthCodeResponse(response("c1", "s1"), "")
        util.callbackApp(activity)
        assertEquals("demo://back?code=c1&state=s1", shadowOf(app).nextStartedActivity.dataString)

        util.setRedirectUri("demo://back")
        util.setAgentUri("https://agent.example/go")
        util.saveAuthCodeResponse(response("c2", "s2"), "")
        util.callbackApp(activity)
        assertEquals("https://agent.example/go?real_uri=" + URLEncoder.encode("demo://back?code=c2&state=s2", "UTF-8"),
            shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun callbackAppSendsTheTokenOrTheServersErrorByScheme() {
        util.setRedirectUri("demo://back")
        util.setState("s3")
        util.saveLoginResponse(LoginResponse().apply { access_token = "at"; id_token = "it" }) // response_type token
        util.callbackApp(activity)
        assertEquals("demo://back?accessToken=at&state=s3&idToken=it", shadowOf(app).nextStartedActivity.dataString)

        util.setRedirectUri("demo://back")
        util.setState("s4")
        util.setErrorCode(16921)
        util.callbackApp(activity)
        assertEquals("demo://back?error=invalid_scope&state=s4", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun callbackAppThroughTheBinderOnceEach() {
        util.setRealCallback(binder)
        util.saveAuthCodeResponse(response("c5", "s5"), "{}")
        util.callbackApp(activity)
        util.callbackApp(activity) // the fields are cleared: nothing more
        util.setRealCallback(binder)
        util.setState("s6")
        util.setErrorCode(16920) // a server's code reaches the app as -107
        util.callbackApp(activity)
        assertEquals(listOf(listOf("s5", 0, "c5", "{}"), listOf("s6", -107, "", "")), got)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun realCallbackReachesTheCallerOnceThenReportsMinus100() {
        val util = RealCallbackUtil.getInstance()
        util.setRealCallback(IRealCallback.Stub.asInterface(binder.asBinder()), "r1")
        util.saveAuthCode(response("c1", "s1"), "{}")
        util.callback()
        util.callback()
        assertEquals(listOf(listOf("s1", 0, "c1", "{}"), listOf("r1", -100, "", "")), got)
    }
}
