package com.ralvalor.uniteauth.utils

import android.app.Activity
import com.ralvalor.uniteauth.data.net.model.GetAuthCodeResponse
import com.ralvalor.uniteauth.jar.IRealCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class CallbackTest {

    private fun response(code: String, state: String) =
        GetAuthCodeResponse().apply { this.code = code; this.state = state }

    @Test
    fun callbackAppSendsTheCodeToRedirectUriDirectlyOrThroughAgent() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get() // the app calls back from a screen
        val util = CallbackAppUtil.getInstance()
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
    fun realCallbackReachesTheCallerOnceThenReportsMinus100() {
        val got = mutableListOf<List<Any?>>()
        val binder = object : IRealCallback.Stub() {
            override fun callback(state: String?, errorCode: Int, code: String?, extra: String?) {
                got += listOf(state, errorCode, code, extra)
            }
        }
        val util = RealCallbackUtil.getInstance()
        util.setRealCallback(IRealCallback.Stub.asInterface(binder.asBinder()), "r1")
        util.saveAuthCode(response("c1", "s1"), "{}")
        util.callback()
        util.callback()
        assertEquals(listOf(listOf("s1", 0, "c1", "{}"), listOf("r1", -100, "", "")), got)
    }
}
