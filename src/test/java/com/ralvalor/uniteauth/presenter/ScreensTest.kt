/*
 * Covers the main paths through the login and setting screens under Robolectric: every screen
 * opening from the intent it reads; password, gesture, fingerprint and confirm logins; change of
 * user; and the page for a user of another IDP. Each test starts from TestSupport.freshFlow, whose
 * returned package name is kept in pkg, and finishes all activities afterwards. A screen started
 * by another is built from the intent that started() gives for it. Codes are checked either by
 * scheme with assertCodeBack or through the binder with assertBinderGotTheCode.
 */
package com.ralvalor.uniteauth.presenter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.TestSupport
import com.ralvalor.uniteauth.TestSupport.assertBinderGotTheCode
import com.ralvalor.uniteauth.TestSupport.assertCodeBack
import com.ralvalor.uniteauth.TestSupport.click
import com.ralvalor.uniteauth.TestSupport.clickDialog
import com.ralvalor.uniteauth.TestSupport.fingerprints
import com.ralvalor.uniteauth.TestSupport.link
import com.ralvalor.uniteauth.TestSupport.old
import com.ralvalor.uniteauth.TestSupport.open
import com.ralvalor.uniteauth.TestSupport.openLink
import com.ralvalor.uniteauth.TestSupport.signIn
import com.ralvalor.uniteauth.TestSupport.started
import com.ralvalor.uniteauth.TestSupport.type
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The package name from freshFlow, listed to the risk warning screen as its one risky app.
     */
    private lateinit var pkg: String

    @Before
    fun setUp() {
        pkg = TestSupport.freshFlow()
    }

    @After
    fun tearDown() = UacActivityManager.getInstance().finishAllActivity()

    @Test
    fun everyScreenOpensWithTheIntentItReads() {
        // These screens take the newer link parameters in the extra bundle.
        val cls = listOf(CertLoginActivity::class.java, UserPwdLoginActivity::class.java, GestureLoginActivity::class.java,
            UacSettingActivity::class.java, VerifyUserPwdActivity::class.java, ChangeUserActivity::class.java,
            FingerprintSettingActivity::class.java, GestureSettingActivity::class.java, IdpChangedActivity::class.java)
        cls.forEach { open(it, link()) }
        // These screens take the older parameters from old().
        listOf(FingerprintLoginActivity::class.java, LoginConfirmActivity::class.java, SettingActivity::class.java,
            UserLoginActivity::class.java).forEach { open(it, old()) }
        // The risk page reads its packages from a comma-separated extra; here there is one package
        // followed by a comma.
        open(RiskWarningActivity::class.java, null, Intent().putExtra("risk_app_package_names", "$pkg,"))
        signIn("zhangsan") // a saved user: the password pages show their other half
        open(UserPwdLoginActivity::class.java, link())
        open(UserLoginActivity::class.java, old())
    }

    @Test
    fun linkOpensPasswordLoginAndTheCallingAppGetsTheCode() {
        openLink("st42")
        // The init screen has started the password page; the page is built from that intent.
        val login = Robolectric.buildActivity(UserPwdLoginActivity::class.java, started(UserPwdLoginActivity::class.java)).setup().get()
        type(login, R.id.et_user_name, "zhangsan")
        type(login, R.id.et_password, "pw")
        click(login, R.id.bt_login)
        // Waits for the quick-login offer, recognised by its cancel button.
        TestSupport.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.uac_dialog_cancel) != null }
        clickDialog(R.id.uac_dialog_cancel) // no quick login for now: the flow ends
        assertCodeBack("st42")
        assertTrue(login.isFinishing)
    }

    @Test
    fun keptAuthorizeIdGivesTheCodeWhenTheLoneScreenCloses() {
        signIn("zhangsan") // demo-pwd's prompt 0: the kept authorizeId signs in without a page
        val init = openLink("s3")
        // The code is expected only after the lone init screen is destroyed, so destroy comes
        // before the check.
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
        // The signed-in user is saved, and the code goes to the binder.
        assertEquals("lisi", UserInfoUtil.getInstance().userName)
        assertBinderGotTheCode()
    }

    @Test
    fun gestureEntryOfUserLoginGivesTheBinderTheCode() {
        signIn("zhangsan")
        // The gesture is set the same way as in the gesture test: drawn twice on the setting page.
        val setting = open(GestureSettingActivity::class.java, null)
        repeat(2) { TestSupport.draw(setting.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5) }
        // Change mode opens a dialog whose second entry, tv_mode_two, starts gesture login.
        click(open(UserLoginActivity::class.java, old()), R.id.tv_change_mode)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_mode_two)!!.performClick()
        val gesture = Robolectric.buildActivity(GestureLoginActivity::class.java, started(GestureLoginActivity::class.java)).setup().get()
        TestSupport.draw(gesture.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5)
        TestSupport.idleUntil { gesture.isFinishing }
        assertBinderGotTheCode()
    }

    @Test
    fun closingAnOlderScreenWithoutSigningInGivesTheBinderMinus100() {
        // Built by hand to keep the controller for the lifecycle calls below.
        val screen = Robolectric.buildActivity(UserLoginActivity::class.java,
            Intent(app, UserLoginActivity::class.java).putExtra("bundle", old())).setup()
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        // Back without signing in and the screen's destruction together leave the binder exactly
        // one call; only its first two values are checked.
        assertEquals(listOf("r1", -100), TestSupport.received.single().take(2))
    }

    @Test
    fun loginConfirmGetsTheCodeAndAnExpiredSessionGoesToPasswordLogin() {
        signIn("zhangsan")
        val confirm = Robolectric.buildActivity(LoginConfirmActivity::class.java,
            Intent(app, LoginConfirmActivity::class.java).putExtra("bundle", old())).setup()
        click(confirm.get(), R.id.bt_login)
        TestSupport.idleUntil { confirm.get().isFinishing }
        confirm.pause().stop().destroy() // the flow's last screen closes
        assertBinderGotTheCode()
        // With the session id replaced by one the server does not accept, the confirm button leads
        // to password login instead.
        com.ralvalor.uniteauth.data.local.UacPreference.getInstance().setSessionId("expired")
        click(open(LoginConfirmActivity::class.java, old()), R.id.bt_login)
        started(UserPwdLoginActivity::class.java)
    }

    @Test
    fun gestureSetThenAcceptedAndAWrongOneLocksThePad() {
        val setting = open(GestureSettingActivity::class.java, null)
        // The same pattern drawn twice is set and confirmed, and the page ends with RESULT_OK.
        TestSupport.draw(setting.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5)
        TestSupport.draw(setting.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5)
        assertEquals(Activity.RESULT_OK, shadowOf(setting).resultCode)
        assertTrue(SettingInfoUtil.getInstance().isGestureLoginEnabled)

        signIn("zhangsan") // the gesture signs in as the saved user
        val login = open(GestureLoginActivity::class.java, link())
        TestSupport.draw(login.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5)
        TestSupport.idleUntil { login.isFinishing }

        val locked = open(GestureLoginActivity::class.java, link())
        // Five wrong patterns lock the pad: the tips carry 30 in the lock message, and the pattern
        // view is disabled.
        repeat(5) { TestSupport.draw(locked.findViewById(R.id.pattern_lock_view), 6, 7, 8, 5) }
        assertEquals(locked.getString(R.string.uac_verify_gesture_fail_too_much, 30),
            locked.findViewById<TextView>(R.id.tv_gesture_tips).text.toString())
        assertFalse(locked.findViewById<View>(R.id.pattern_lock_view).isEnabled)
    }

    @Test
    fun fingerprintKeptBySettingThenAcceptedAtLogin() {
        val fingerprints = fingerprints()
        // The setting page keeps the fingerprint once the sensor reports success.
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
        // Continuing passes the link's bundle on to the password page, keeping state s2, and
        // clears the saved user.
        click(page, R.id.bt_continue)
        assertEquals("s2", started(UserPwdLoginActivity::class.java).getBundleExtra("bundle")!!.getString("state"))
        assertEquals("", UserInfoUtil.getInstance().userName)
    }
}
