package com.ralvalor.uniteauth.presenter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.andrognito.patternlockview.PatternLockView
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.TestSupport
import com.ralvalor.uniteauth.data.net.model.GetAuthModeResponse
import com.ralvalor.uniteauth.domain.UserPwdLoginManager
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.utils.UacActivityManager
import com.ralvalor.uniteauth.utils.UserInfoUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pkg: String

    @Before
    fun setUp() {
        TestSupport.signInServer()
        pkg = TestSupport.installCallingApp("demo-pwd")
        UserInfoUtil.getInstance().clearUserInfo()
        SettingInfoUtil.getInstance().disableFingerprintLogin()
        SettingInfoUtil.getInstance().disableGestureLogin()
        // demo-pwd of the server: password mode, fingerprint and gesture offered, IDP 1
        AuthModeUtil.getInstance().saveAuthModeResponse(GetAuthModeResponse().apply {
            authMode = "2"; machineAuthMode = "1,2"; idpId = 1
        })
    }

    @After
    fun tearDown() = UacActivityManager.getInstance().finishAllActivity()

    private fun link(state: String = "s1") = Bundle().apply {
        putString("client_id", "demo-pwd"); putString("redirect_uri", "pwdapp://callback")
        putString("response_type", "code"); putString("scope", "openid"); putString("state", state)
    }

    private fun old() = Bundle().apply { putString("app_id", "demo-pwd"); putString("random", "r1"); putString("pkgName", pkg) }

    private fun <T : Activity> open(cls: Class<T>, bundle: Bundle?, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.putExtra("bundle", bundle)).setup().get()

    /** UacInitActivity opened by demo-pwd's link. */
    private fun openLink(state: String) = Robolectric.buildActivity(UacInitActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(
        "uniteauth://authorize?client_id=demo-pwd&redirect_uri=pwdapp%3A%2F%2Fcallback&response_type=code&scope=openid&state=$state"))).setup()

    private fun assertCodeBack(state: String) {
        val back = shadowOf(app).nextStartedActivity.dataString
        assertTrue(back, Regex("pwdapp://callback\\?code=[0-9a-f]{32}&state=$state").matches(back))
    }

    /** The next screen started, once it is [cls]. */
    private fun started(cls: Class<*>): Intent {
        TestSupport.idleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == cls.name }
        return shadowOf(app).nextStartedActivity
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun clickDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    private fun signIn(name: String) = assertEquals(0, UserPwdLoginManager().login(name, "pw", link()))

    /** Draws the dots [ids] (row by row from 0) on the screen's pattern pad. */
    private fun draw(activity: Activity, vararg ids: Int) {
        val pad = activity.findViewById<PatternLockView>(R.id.pattern_lock_view)
        val t = SystemClock.uptimeMillis()
        ids.forEachIndexed { i, id ->
            val x = (id % 3 + 0.5f) * pad.width / 3
            val y = (id / 3 + 0.5f) * pad.height / 3
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
            if (i == ids.size - 1) pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        }
    }

    @Test
    fun everyScreenOpensWithTheIntentItReads() {
        val cls = listOf(CertLoginActivity::class.java, UserPwdLoginActivity::class.java, GestureLoginActivity::class.java,
            UacSettingActivity::class.java, VerifyUserPwdActivity::class.java, ChangeUserActivity::class.java,
            FingerprintSettingActivity::class.java, GestureSettingActivity::class.java, IdpChangedActivity::class.java)
        cls.forEach { open(it, link()) }
        listOf(FingerprintLoginActivity::class.java, LoginConfirmActivity::class.java, SettingActivity::class.java,
            UserLoginActivity::class.java).forEach { open(it, old()) }
        open(RiskWarningActivity::class.java, null, Intent().putExtra("risk_app_package_names", "$pkg,"))
        signIn("zhangsan") // a saved user: the password pages show their other half
        open(UserPwdLoginActivity::class.java, link())
        open(UserLoginActivity::class.java, old())
    }

    @Test
    fun linkOpensPasswordLoginAndTheCallingAppGetsTheCode() {
        openLink("st42")
        val login = Robolectric.buildActivity(UserPwdLoginActivity::class.java, started(UserPwdLoginActivity::class.java)).setup().get()
        type(login, R.id.et_user_name, "zhangsan")
        type(login, R.id.et_password, "pw")
        click(login, R.id.bt_login)
        TestSupport.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.uac_dialog_cancel) != null }
        clickDialog(R.id.uac_dialog_cancel) // no quick login for now: the flow ends
        assertCodeBack("st42")
        assertTrue(login.isFinishing)
    }

    @Test
    fun keptAuthorizeIdGivesTheCodeWhenTheLoneScreenCloses() {
        signIn("zhangsan") // demo-pwd's prompt 0: the kept authorizeId signs in without a page
        val init = openLink("s3")
        TestSupport.idleUntil { init.get().isFinishing }
        init.destroy()
        assertCodeBack("s3")
    }

    @Test
    fun userLoginActivityLogsInThroughUserLoginThread() {
        val activity = open(UserLoginActivity::class.java, old())
        type(activity, R.id.et_user_name, "lisi")
        type(activity, R.id.et_password, "pw")
        click(activity, R.id.bt_login)
        TestSupport.idleUntil { activity.isFinishing }
        assertEquals("lisi", UserInfoUtil.getInstance().userName)
    }

    @Test
    fun loginConfirmGetsTheCodeAndAnExpiredSessionGoesToPasswordLogin() {
        signIn("zhangsan")
        val confirm = open(LoginConfirmActivity::class.java, old())
        click(confirm, R.id.bt_login)
        TestSupport.idleUntil { confirm.isFinishing }
        com.ralvalor.uniteauth.data.local.UacPreference.getInstance().setSessionId("expired")
        click(open(LoginConfirmActivity::class.java, old()), R.id.bt_login)
        started(UserPwdLoginActivity::class.java)
    }

    @Test
    fun gestureSetThenAcceptedAndAWrongOneLocksThePad() {
        val setting = open(GestureSettingActivity::class.java, null)
        draw(setting, 0, 1, 2, 5)
        draw(setting, 0, 1, 2, 5)
        assertEquals(Activity.RESULT_OK, shadowOf(setting).resultCode)
        assertTrue(SettingInfoUtil.getInstance().isGestureLoginEnabled)

        signIn("zhangsan") // the gesture signs in as the saved user
        val login = open(GestureLoginActivity::class.java, link())
        draw(login, 0, 1, 2, 5)
        TestSupport.idleUntil { login.isFinishing }

        val locked = open(GestureLoginActivity::class.java, link())
        repeat(5) { draw(locked, 6, 7, 8, 5) }
        assertEquals(locked.getString(R.string.uac_verify_gesture_fail_too_much, 30),
            locked.findViewById<TextView>(R.id.tv_gesture_tips).text.toString())
        assertFalse(locked.findViewById<View>(R.id.pattern_lock_view).isEnabled)
    }

    @Test
    fun fingerprintKeptBySettingThenAcceptedAtLogin() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
        val setting = open(FingerprintSettingActivity::class.java, null)
        fingerprints.authenticationSucceeds()
        assertEquals(Activity.RESULT_OK, shadowOf(setting).resultCode)
        assertTrue(SettingInfoUtil.getInstance().isFingerprintLoginEnabled)
        TestSupport.idleUntil { true } // the dialog's dismissal ends its request

        signIn("zhangsan")
        val login = open(UserPwdLoginActivity::class.java, link()) // opens in fingerprint mode
        fingerprints.authenticationSucceeds()
        TestSupport.idleUntil { login.isFinishing }
    }

    @Test
    fun changeUserReplacesTheSavedUser() {
        signIn("zhangsan")
        val activity = open(ChangeUserActivity::class.java, link())
        type(activity, R.id.et_user_name, "lisi")
        type(activity, R.id.et_password, "pw")
        click(activity, R.id.bt_login)
        TestSupport.idleUntil { activity.isFinishing }
        assertEquals("lisi", UserInfoUtil.getInstance().userName)
    }

    @Test
    fun userOfAnotherIdpGoesThroughTheIdpChangedPage() {
        signIn("wangwu") // IDP 2; demo-pwd's is 1
        openLink("s2")
        val page = Robolectric.buildActivity(IdpChangedActivity::class.java, started(IdpChangedActivity::class.java)).setup().get()
        click(page, R.id.bt_continue)
        assertEquals("s2", started(UserPwdLoginActivity::class.java).getBundleExtra("bundle")!!.getString("state"))
        assertEquals("", UserInfoUtil.getInstance().userName)
    }
}
