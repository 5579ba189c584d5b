/*
 * Drives the app's screens under Robolectric for the flows ScreensTest leaves out: link errors,
 * the risk page, card PIN login, the user popup and the settings switches. Each test starts from
 * TestSupport.freshFlow and ends with every activity finished through UacActivityManager. A test
 * opens a screen by a link (openLink), by open with link() or old() parameters, or by next for the
 * activity the previous screen started. It then acts on views and on the latest dialog and waits
 * with idleUntil for background work before asserting. Results of child screens are fed back by
 * hand with receiveResult, since Robolectric only records started intents.
 */
package com.ralvalor.uniteauth.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView
import com.ralvalor.uniteauth.ApplicationContext
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.TestSupport
import com.ralvalor.uniteauth.TestSupport.assertCodeBack
import com.ralvalor.uniteauth.TestSupport.click
import com.ralvalor.uniteauth.TestSupport.clickDialog
import com.ralvalor.uniteauth.TestSupport.idleUntil
import com.ralvalor.uniteauth.TestSupport.link
import com.ralvalor.uniteauth.TestSupport.old
import com.ralvalor.uniteauth.TestSupport.open
import com.ralvalor.uniteauth.TestSupport.openLink
import com.ralvalor.uniteauth.TestSupport.signIn
import com.ralvalor.uniteauth.TestSupport.started
import com.ralvalor.uniteauth.TestSupport.type
import com.ralvalor.uniteauth.domain.CertLoginManager
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.utils.UacActivityManager
import com.ralvalor.uniteauth.utils.UserInfoUtil
import com.ralvalor.uniteauth.view.UacCommonDialog
import com.ralvalor.uniteauth.view.UacFingerprintDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The screens' jobs that ScreensTest leaves: link errors, risk page, card PIN, user popup, settings. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    /**
     * The Robolectric application, used for string resources and, through its shadow, for the
     * toasts, popups and started activities the screens leave behind.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test starts from the state freshFlow sets up; its return value is not needed here.
        TestSupport.freshFlow()
    }

    @After
    fun tearDown() = UacActivityManager.getInstance().finishAllActivity()

    /**
     * Reads the summary of the dialog shown last; it throws a null pointer error if no dialog was
     * shown or that dialog has no summary view.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.uac_dialog_summary).text.toString()

    /** Types [text] into the latest input dialog and confirms it. */
    private fun answer(text: String) {
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.uac_dialog_input).setText(text)
        clickDialog(R.id.uac_dialog_confirm)
    }

    /**
     * Builds the activity of class cls from the intent that started(cls) gives, and runs it
     * through create, start and resume; call it only after the screen that opens cls has done so.
     */
    private fun <T : Activity> next(cls: Class<T>): T = Robolectric.buildActivity(cls, started(cls)).setup().get()

    /** [parent]'s screen [cls], started for a result, ends with RESULT_OK. */
    private fun succeed(parent: Activity, cls: Class<*>) = shadowOf(parent).receiveResult(started(cls), Activity.RESULT_OK, null)

    /** The parameters of demo-card's link as the screens get them in the extra "bundle". */
    private fun cardLink() = Bundle().apply { putString("client_id", "demo-card"); putString("redirect_uri", "cardapp://callback")
        putString("response_type", "code"); putString("scope", "openid") }

    /**
     * The tests click the mask view over a switch and read the switch itself to see the outcome.
     */
    private fun switchOn(activity: Activity, id: Int) = activity.findViewById<Switch>(id).isChecked

    @Test
    fun linkErrorsAreShownAndOnlyTheNamedOnesReachTheCallingApp() {
        // A VIEW intent with no data carries no link parameters, so the init screen shows the
        // parameter-error toast, which is the first of the two toasts counted below.
        Robolectric.buildActivity(UacInitActivity::class.java, Intent(Intent.ACTION_VIEW)).setup()
        assertEquals(app.getString(R.string.str_param_err), ShadowToast.getTextOfLatestToast())

        // client_id nobody is no known app: the screen closes with the message for 16897, the
        // second toast.
        val unknown = openLink("s5", "client_id=nobody&redirect_uri=x%3A%2F%2Fy&response_type=code&scope=openid")
        idleUntil { unknown.get().isFinishing }
        unknown.destroy()
        assertEquals(ErrorCodeUtil.getErrorMsg(16897), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity?.dataString) // an error without a name sends the calling app nothing

        val scope = openLink("s6", "client_id=demo-pwd&redirect_uri=pwdapp%3A%2F%2Fcallback&response_type=code&scope=profile")
        idleUntil { scope.get().isFinishing }
        scope.destroy()
        assertEquals(2, ShadowToast.shownToastCount()) // invalid_scope closes without a toast
        // The named error is sent together with the link's state, s6.
        assertEquals("pwdapp://callback?error=invalid_scope&state=s6", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun anotherAppForTheSchemeOpensTheRiskWarningThatListsIt() {
        // A second app for the pwdapp scheme makes the link open the risk warning before any login
        // page.
        TestSupport.installOtherApp("pwdapp")
        openLink("s7")
        val warning = next(RiskWarningActivity::class.java)
        val apps = warning.findViewById<RecyclerView>(R.id.rv_risk_app_info)
        idleUntil { apps.childCount == 1 } // demo-pwd itself is trusted
        assertEquals("另一应用", apps.getChildAt(0).findViewById<TextView>(R.id.tv_app_name).text.toString())
        // bt_known acknowledges the warning and closes the page.
        click(warning, R.id.bt_known)
        assertTrue(warning.isFinishing)
    }

    @Test
    fun cardPinLoginWaitsForAPinTellsTheTriesLeftAndGivesTheCode() {
        // Makes demo-card present as the calling app before its link is opened.
        TestSupport.installCallingApp("demo-card")
        openLink("s8", "client_id=demo-card&redirect_uri=cardapp%3A%2F%2Fcallback&response_type=code&scope=openid")
        val login = next(CertLoginActivity::class.java)
        idleUntil { login.findViewById<TextView>(R.id.tv_safe_card_name).text.isNotEmpty() } // the card is read
        // Before a PIN is typed, the login button is disabled.
        assertFalse(login.findViewById<View>(R.id.bt_login).isEnabled)
        // 000000 is a wrong PIN here: the dialog tells of 2 tries left, the same text
        // ErrorCodeUtil gives for PIN code 2.
        type(login, R.id.et_pin, "000000")
        click(login, R.id.bt_login)
        idleUntil { ShadowDialog.getLatestDialog() is UacCommonDialog }
        assertEquals(app.getString(R.string.uac_security_password_error_left, "2"), dialogText())
        // 123456 is the card's PIN in this setup, the same one CertLoginManager logs in with
        // below.
        type(login, R.id.et_pin, "123456")
        click(login, R.id.bt_login)
        // The wrong-PIN dialog may still be the latest one, so the test waits for the gesture
        // recommendation's summary in particular.
        idleUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.uac_dialog_summary)?.text.toString() ==
            app.getString(R.string.uac_recommend_gesture) }
        clickDialog(R.id.uac_dialog_cancel)
        assertCodeBack("s8", "cardapp://callback")
    }

    @Test
    fun openPlatformAppsGesturePageShowsTheCallingAppAndTheGestureGivesTheCode() {
        TestSupport.installCallingApp("demo-card")
        val card = "client_id=demo-card&redirect_uri=cardapp%3A%2F%2Fcallback&response_type=code&scope=openid"
        // 0 is the success result the test expects; after it the card user and PIN are kept.
        assertEquals(0, CertLoginManager().login(app, "123456", cardLink())) // the saved card user
        val setting = open(GestureSettingActivity::class.java, null)
        // The setting page needs the pattern twice, entered and then repeated; the dots 0, 1, 2, 5
        // are drawn again at login below.
        repeat(2) { TestSupport.draw(setting.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5) }
        openLink("c2", card)
        next(CertLoginActivity::class.java) // the saved PIN: on to the gesture
        val gesture = next(GestureLoginActivity::class.java)
        // The gesture page names the calling app, demo-card's display name in the test setup.
        assertEquals("安全卡示例应用", gesture.findViewById<TextView>(R.id.tv_app_name).text.toString())
        TestSupport.draw(gesture.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5)
        idleUntil { gesture.isFinishing }
        assertCodeBack("c2", "cardapp://callback")
    }

    @Test
    fun passwordPagesShowOneOfEachViewAndASheetOfActingEntries() {
        val login = open(UserPwdLoginActivity::class.java, link())
        // Opens the sheet of other login modes.
        click(login, R.id.tv_other_login_mode)
        // The sheet's rows are taken as the siblings of its cancel view; only visible TextViews
        // count, and they must be fingerprint login, gesture login and cancel, in that order.
        val sheet = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel)!!.parent as ViewGroup
        assertEquals(listOf("指纹登录", "手势登录", "取消"), (0 until sheet.childCount).map { sheet.getChildAt(it) }
            .filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() })

        // The older password page, opened with old(), names the app and hides the other-mode link.
        val older = open(UserLoginActivity::class.java, old())
        assertEquals("密码示例应用", older.findViewById<TextView>(R.id.tv_app_name).text.toString())
        assertEquals(View.GONE, older.findViewById<View>(R.id.tv_other_login_mode).visibility)
        // Checking the show-password box switches the field to plain text.
        older.findViewById<CheckBox>(R.id.cb_hide_show_pwd).isChecked = true
        assertTrue(older.findViewById<EditText>(R.id.et_password).transformationMethod is HideReturnsTransformationMethod)
    }

    /** The change/delete popup of the password page, opened by its check box. */
    private fun userPopup(login: Activity): PopupWindow {
        // Unchecking first makes setting true a real change, and a CompoundButton only calls its
        // listener on a change, so the popup opens even if the box was already checked.
        login.findViewById<CheckBox>(R.id.cb_change_delete_user).apply { isChecked = false; isChecked = true }
        // The popup appears only after the main looper runs, so wait until the latest popup is
        // showing.
        idleUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        return shadowOf(app).latestPopupWindow
    }

    @Test
    fun savedUserIsChangedOrDeletedFromThePopup() {
        // zhangsan is the saved user; the delete prompt names them 张三.
        signIn("zhangsan")
        val login = open(UserPwdLoginActivity::class.java, link())
        // Change user starts ChangeUserActivity, which started then looks up.
        userPopup(login).contentView.findViewById<View>(R.id.ly_change_user).performClick()
        started(ChangeUserActivity::class.java)

        // The popup is opened again for the delete entry.
        userPopup(login).contentView.findViewById<View>(R.id.ly_delete_user).performClick()
        assertEquals(app.getString(R.string.uac_delete_user_tips, "张三"), dialogText())
        clickDialog(R.id.uac_dialog_confirm)
        // Confirming empties the saved user name, and the page shows the user-name input again.
        assertEquals("", UserInfoUtil.getInstance().userName)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.layout_user_name_input).visibility)
    }

    @Test
    fun settingsEnableFingerprintAfterThePasswordAndDisableIt() {
        // Sets up a fingerprint sensor; the handle it returns is not used in this test.
        TestSupport.fingerprints()
        signIn("zhangsan")
        val settings = open(UacSettingActivity::class.java, link())
        // Turning fingerprint on asks for the password first, in an input dialog.
        click(settings, R.id.switch_fingerprint_mask)
        answer("pw") // signs in again for a code
        // The fingerprint setting page reports done, which turns the switch on and ends the
        // settings screen.
        succeed(settings, FingerprintSettingActivity::class.java)
        assertTrue(switchOn(settings, R.id.switch_fingerprint))
        assertTrue(settings.isFinishing) // enabled: the flow ends

        // Fingerprint login is turned on directly, with id 1, to test turning it off.
        SettingInfoUtil.getInstance().enableFingerprintLogin("1")
        val again = open(UacSettingActivity::class.java, link())
        // With fingerprint login on, the click turns it off and asks for no password.
        click(again, R.id.switch_fingerprint_mask)
        assertFalse(switchOn(again, R.id.switch_fingerprint))
        assertFalse(SettingInfoUtil.getInstance().isFingerprintLoginEnabled)
    }

    @Test
    fun settingsEnableGestureThroughVerifyUserPwdAndDisableIt() {
        val settings = open(UacSettingActivity::class.java, link()) // no saved user: the password page
        click(settings, R.id.switch_gesture_mask)
        // With no saved user, the settings ask for name and password on VerifyUserPwdActivity; the
        // request intent is kept to return its result later.
        val request = started(VerifyUserPwdActivity::class.java)
        val verify = Robolectric.buildActivity(VerifyUserPwdActivity::class.java, request).setup().get()
        // The tips name the gesture as the thing the password is checked for.
        assertEquals(app.getString(R.string.uac_verify_password_tips, app.getString(R.string.uac_gesture)),
            verify.findViewById<TextView>(R.id.tv_tips).text.toString())
        type(verify, R.id.et_user_name, "lisi")
        type(verify, R.id.et_pin, "pw")
        click(verify, R.id.bt_commit)
        idleUntil { verify.isFinishing }
        // The verify screen's own result is RESULT_OK; it is passed back to the settings by hand
        // with the same request, then the gesture setting page is reported done.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null)
        succeed(settings, GestureSettingActivity::class.java)
        assertTrue(switchOn(settings, R.id.switch_gesture))
        // Once the gesture is on, the modify-gesture row appears.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layout_modify_gesture).visibility)

        // The gesture is turned on directly, as g, to test turning it off, which also hides the
        // modify row.
        SettingInfoUtil.getInstance().enableGestureLogin("g")
        val again = open(UacSettingActivity::class.java, link())
        click(again, R.id.switch_gesture_mask)
        assertFalse(SettingInfoUtil.getInstance().isGestureLoginEnabled)
        assertEquals(View.GONE, again.findViewById<View>(R.id.layout_modify_gesture).visibility)
    }

    @Test
    fun settingsModifyTheGestureAfterTheSavedPasswordThenTheInterval() {
        signIn("zhangsan")
        SettingInfoUtil.getInstance().enableGestureLogin("g")
        val settings = open(UacSettingActivity::class.java, link())
        click(settings, R.id.layout_modify_gesture)
        // A wrong password gives a dialog made of the error string plus a fixed question asking
        // whether to retry.
        answer("nope")
        assertEquals(app.getString(R.string.uac_password_is_error) + "，是否重试？", dialogText())
        clickDialog(R.id.uac_dialog_confirm) // retry
        answer("pw")
        // After the right password, the gesture setting page's OK ends with the modify-success
        // toast.
        succeed(settings, GestureSettingActivity::class.java)
        assertEquals(app.getString(R.string.uac_modify_gesture_pwd_success), ShadowToast.getTextOfLatestToast())

        click(settings, R.id.layout_time_interval) // verified once: no password again
        // The third entry of the interval list is picked, index 2, and the row then shows 5
        // minutes.
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.uac_dialog_intervals).getChildAt(2).performClick()
        assertEquals("5分钟", settings.findViewById<TextView>(R.id.tv_time_interval).text.toString())
    }

    @Test
    fun recommendationAfterALoginEnablesTheFingerprintAndEndsTheFlow() {
        TestSupport.fingerprints()
        openLink("s9")
        val login = next(UserPwdLoginActivity::class.java)
        type(login, R.id.et_user_name, "zhangsan")
        type(login, R.id.et_password, "pw")
        click(login, R.id.bt_login)
        // With a sensor set up by fingerprints(), a successful password login ends in the
        // fingerprint recommendation.
        idleUntil { ShadowDialog.getLatestDialog() is UacCommonDialog }
        assertEquals(app.getString(R.string.uac_recommend_fingerprint), dialogText())
        clickDialog(R.id.uac_dialog_confirm) // 立即开启
        val settings = next(UacSettingActivity::class.java) // just signed in: no identity check
        succeed(settings, FingerprintSettingActivity::class.java)
        // Once fingerprint setting reports OK, the code goes back with state s9.
        assertCodeBack("s9")
    }

    @Test
    fun fingerprintLoginNeedsSoterThenAFingerGivesTheCode() {
        runBlocking { ApplicationContext.initAppJob.join() } // Soter found no sensor at start
        // The fingerprints are set up only after the start job has finished, so the first
        // fingerprint login meets the Soter error.
        val fingerprints = TestSupport.fingerprints()
        signIn("zhangsan")
        open(FingerprintLoginActivity::class.java, old())
        assertEquals(app.getString(R.string.uac_fingerprint_soter_error), dialogText())

        // Running Soter's setup again now finds the sensor, so the next login waits for a finger.
        ApplicationContext.initSoter()
        val login = open(FingerprintLoginActivity::class.java, old())
        fingerprints.authenticationSucceeds()
        idleUntil { login.isFinishing }
        TestSupport.assertBinderGotTheCode()
    }

    @Test
    fun fingerIdsMatchWholeAndAFingerRejectedBeforeTryAgainIsNotKept() {
        runBlocking { ApplicationContext.initAppJob.join() }
        TestSupport.fingerprints()
        ApplicationContext.initSoter()
        signIn("zhangsan")
        // Ids are compared whole: with 12 kept, touching finger 1 must fail even though 12 starts
        // with 1.
        SettingInfoUtil.getInstance().enableFingerprintLogin("12")
        open(FingerprintLoginActivity::class.java, old())
        TestSupport.touch(1)
        assertEquals(app.getString(R.string.uac_not_verify_fid), dialogText()) // 1 is not 12

        val login = open(UserPwdLoginActivity::class.java, link()) // fingerprint mode
        // Finger 5 is rejected and the retry button pressed, then finger 12 signs in; the kept id
        // is still 12, so 5 was not stored.
        TestSupport.touch(5)
        clickDialog(R.id.uac_dialog_cancel) // 再试一次
        TestSupport.touch(12)
        idleUntil { login.isFinishing }
        assertEquals("12", SettingInfoUtil.getInstance().fingerprintId)

        TestSupport.installCallingApp("demo-card")
        assertEquals(0, CertLoginManager().login(app, "123456", cardLink())) // the saved card user and PIN
        val cert = open(CertLoginActivity::class.java, cardLink())
        idleUntil { ShadowDialog.getLatestDialog() is UacFingerprintDialog } // the card is read: fingerprint mode
        // The same reject, retry and accept on the card login page, with the same check that the
        // kept id stays 12.
        TestSupport.touch(5)
        clickDialog(R.id.uac_dialog_cancel)
        TestSupport.touch(12)
        idleUntil { cert.isFinishing }
        assertEquals("12", SettingInfoUtil.getInstance().fingerprintId)
    }

    @Test
    fun loginScreensStopTheirWorkWhenClosed() {
        // Each of the three login screens is built with the link parameters, closed through pause,
        // stop and destroy, and must then have its coroutine scope cancelled.
        listOf(CertLoginActivity::class.java, UserPwdLoginActivity::class.java, GestureLoginActivity::class.java).forEach {
            val screen = Robolectric.buildActivity(it, Intent(app, it).putExtra("bundle", link())).setup()
            screen.pause().stop().destroy()
            // Each screen must be a CoroutineScope for this cast; the class name is the assertion
            // message.
            assertFalse(it.simpleName, (screen.get() as CoroutineScope).isActive)
        }
    }

    @Test
    fun olderSettingEnablesTheGestureAfterThePassword() {
        signIn("zhangsan")
        val setting = open(SettingActivity::class.java, old())
        click(setting, R.id.switch_gesture_mask)
        answer("pw") // UserLoginThread
        // The older setting page closes once the gesture is on, and the code goes to the binder
        // rather than to a scheme.
        succeed(setting, GestureSettingActivity::class.java)
        assertTrue(switchOn(setting, R.id.switch_gesture))
        assertTrue(setting.isFinishing)
        TestSupport.assertBinderGotTheCode()
    }
}
