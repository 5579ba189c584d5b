/*
 * Runs a settings screen where the user turns fingerprint and gesture login on or off, changes the
 * gesture password and picks a privacy protection interval. Each tap first stores its operation
 * type in operateType, then goes through identity checks (PIN or user password, as AuthModeUtil
 * decides) before it opens the matching setting activity or the interval dialog. Results come back
 * through handleGetAuthCodeResult, handleVerifyLocalIdentitySuccess or onActivityResult, and each
 * of these branches on operateType or the request code. SettingInfoUtil holds the stored settings,
 * and the switches and row visibility only reflect them.
 */
package com.ralvalor.uniteauth.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.utils.UacActivityManager
import com.ralvalor.uniteauth.utils.UserInfoUtil
import com.ralvalor.uniteauth.view.UacCommonDialog
import com.ralvalor.uniteauth.view.UacInputDialog
import com.ralvalor.uniteauth.view.UacTimeIntervalDialog
import com.ralvalor.uniteauth.view.UacTitleBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Delegating CoroutineScope to MainScope makes coroutines launched from this activity run on the
 * main dispatcher, and onDestroy cancels the scope.
 */
class UacSettingActivity : UacBaseActivity(), CoroutineScope by MainScope() {
    /**
     * 启动intent
     */
    private var bundle: Bundle? = null
    /**
     * 操作类型
     */
    private var operateType = 0
    /**
     * 是否需要检验身份
     */
    private var needVerifyIdentity = true
    /**
     * 是否需要检验本地身份
     */
    private var needVerifyLocalIdentity = true

    /**
     * Views bound in initView; later methods dereference them with !!, so they may only run after
     * initView has finished.
     */
    private var fingerprintSwitch: Switch? = null
    private var gestureSwitch: Switch? = null
    private var modifyGestureLayout: RelativeLayout? = null
    private var privacyProtectLayout: LinearLayout? = null
    private var timeIntervalText: TextView? = null
    /**
     * 是否自动开启指纹登录
     */
    private var autoEnableFingerprintLogin = false
    /**
     * 是否自动开启手势登录
     */
    private var autoEnableGestureLogin = false

    /**
     * The operation types are public because operateType is also passed to VerifyUserPwdActivity
     * as the "operate_type" extra; the request codes below stay private to onActivityResult.
     */
    companion object {
        /**
         * 操作类型 — 开启指纹登录
         */
        const val OPERATE_TYPE_ENABLE_FINGERPRINT = 1
        /**
         * 操作类型 — 开启手势登录
         */
        const val OPERATE_TYPE_ENABLE_GESTURE = 2
        /**
         * 操作类型 — 修改手势密码
         */
        const val OPERATE_TYPE_MODIFY_GESTURE = 3
        /**
         * 操作类型 — 调整安全隐私保护时长
         */
        const val OPERATE_TYPE_MODIFY_PRIVACY_PROTECT = 4

        private const val REQUEST_CODE_VERIFY_USER_PWD = 1
        private const val REQUEST_CODE_SETTING_GESTURE = 2
        private const val REQUEST_CODE_SETTING_FINGERPRINT = 3
        private const val REQUEST_CODE_MODIFY_GESTURE = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uac_activity_setting)

        // The launching intent must carry a "bundle" extra, because the next lines dereference it
        // with !!. It is later forwarded as-is to VerifyUserPwdActivity.
        bundle = intent.getBundleExtra("bundle")

        // Identity verification is required unless the caller passes false; both auto-enable flags
        // default to off.
        needVerifyIdentity = bundle!!.getBoolean("need_verify_identity", true)
        autoEnableFingerprintLogin = bundle!!.getBoolean("enable_fingerprint", false)
        autoEnableGestureLogin = bundle!!.getBoolean("enable_gesture", false)

        // Must run after the flags are read, because initView uses them to trigger auto-enable
        // clicks.
        initView()
    }

    private fun initView() {
        val titleBar = findViewById<UacTitleBar>(R.id.uac_title_bar)
        titleBar.setBackListener(View.OnClickListener { finish() })
        val fingerprintLayout = findViewById<LinearLayout>(R.id.layout_fingerprint)
        if (!AuthModeUtil.getInstance().isSupportFingerprintLogin()) {
            fingerprintLayout.visibility = View.GONE
        }
        fingerprintSwitch = findViewById<Switch>(R.id.switch_fingerprint)
        // The switch starts from the stored setting even when its row is hidden above.
        fingerprintSwitch?.isChecked = SettingInfoUtil.getInstance().isFingerprintLoginEnabled()
        // Clicks go to a mask view over the switch, so tapping never flips the switch directly.
        // For example, tapping while it is off starts enableFingerprintAuth, and the switch stays
        // off until the setting activity returns RESULT_OK.
        val fingerprintSwitchMask = findViewById<View>(R.id.switch_fingerprint_mask)
        fingerprintSwitchMask.setOnClickListener {
            if (fingerprintSwitch!!.isChecked) {
                disableFingerprintLogin()
            } else {
                enableFingerprintAuth()
            }
        }
        val gestureLayout = findViewById<LinearLayout>(R.id.layout_gesture)
        if (!AuthModeUtil.getInstance().isSupportGestureLogin()) {
            gestureLayout.visibility = View.GONE
        }
        gestureSwitch = findViewById<Switch>(R.id.switch_gesture)
        gestureSwitch?.isChecked = SettingInfoUtil.getInstance().isGestureLoginEnabled()
        val gestureSwitchMask = findViewById<View>(R.id.switch_gesture_mask)
        gestureSwitchMask.setOnClickListener {
            if (gestureSwitch!!.isChecked) {
                disableGestureAuth()
            } else {
                enableGestureAuth()
            }
        }
        modifyGestureLayout = findViewById<RelativeLayout>(R.id.layout_modify_gesture)
        // Changing the gesture password is only offered while gesture login is on.
        if (!SettingInfoUtil.getInstance().isGestureLoginEnabled()) {
            modifyGestureLayout!!.visibility = View.GONE
        }
        modifyGestureLayout?.setOnClickListener(View.OnClickListener {
            modifyGesturePwd()
        })
        privacyProtectLayout = findViewById<LinearLayout>(R.id.layout_time_interval)
        // The interval row is shown only while at least one of the two login modes is on; the
        // disable methods keep this rule.
        if (!SettingInfoUtil.getInstance().isFingerprintLoginEnabled() &&
                !SettingInfoUtil.getInstance().isGestureLoginEnabled()) {
            privacyProtectLayout!!.visibility = View.GONE
        }
        timeIntervalText = findViewById<TextView>(R.id.tv_time_interval)
        timeIntervalText?.text = SettingInfoUtil.getInstance().getPrivacyProtectIntervalString()
        privacyProtectLayout?.setOnClickListener(View.OnClickListener {
            modifyPrivacyProtect()
        })

        // 自动开启指纹登录或手势登录
        if (autoEnableFingerprintLogin && !fingerprintSwitch!!.isChecked) {
            // Clicks only when the switch is off, because a click on a checked switch would
            // disable the mode instead of enabling it.
            fingerprintSwitchMask.performClick()
        }
        if (autoEnableGestureLogin && !gestureSwitch!!.isChecked) {
            gestureSwitchMask.performClick()
        }
    }

    /**
     * 开启指纹登录
     */
    private fun enableFingerprintAuth() {
        // Set first, because handleGetAuthCodeSuccess and the retry dialog branch on operateType
        // once the asynchronous checks complete.
        operateType = OPERATE_TYPE_ENABLE_FINGERPRINT
        // With no fingerprint enrolled, the flow stops here and only offers to open the system
        // settings screen; the user has to tap the switch again afterwards.
        if (!hasSystemEnrolledFingerprints()) {
            val dialog = UacCommonDialog(this, 2)
            dialog.setSummary(R.string.uac_fingerprint_not_enroll)
            dialog.setCancelButton(DismissDialogClickListener(dialog))
            dialog.setConfirmButton(R.string.uac_setting_now, View.OnClickListener {
                dialog.dismiss()
                val intent = Intent(Settings.ACTION_SETTINGS)
                startActivity(intent)
            })
            dialog.show()
        } else {
            if (needVerifyIdentity) {
                verifyIdentityAndGetAuthCode()
            } else {
                handleGetAuthCodeSuccess()
            }
        }
    }

    /**
     * 关闭指纹登录
     */
    private fun disableFingerprintLogin() {
        // Turning a mode off needs no verification and takes effect at once.
        fingerprintSwitch!!.isChecked = false
        SettingInfoUtil.getInstance().disableFingerprintLogin()
        // Once both modes are off, the interval row is hidden and the stored interval is reset to
        // 0.
        if (!SettingInfoUtil.getInstance().isGestureLoginEnabled()) {
            privacyProtectLayout!!.visibility = View.GONE
            SettingInfoUtil.getInstance().setPrivacyProtectInterval(0)
        }
    }

    /**
     * 开启手势登录
     */
    private fun enableGestureAuth() {
        operateType = OPERATE_TYPE_ENABLE_GESTURE
        if (needVerifyIdentity) {
            verifyIdentityAndGetAuthCode()
        } else {
            handleGetAuthCodeSuccess()
        }
    }

    /**
     * 关闭手势登录
     */
    private fun disableGestureAuth() {
        gestureSwitch!!.isChecked = false
        // The modify-gesture row goes away together with gesture login, matching the rule in
        // initView.
        modifyGestureLayout!!.visibility = View.GONE
        SettingInfoUtil.getInstance().disableGestureLogin()
        // Same rule as in disableFingerprintLogin: reset the interval only when neither mode is
        // still on.
        if (!SettingInfoUtil.getInstance().isFingerprintLoginEnabled()) {
            privacyProtectLayout!!.visibility = View.GONE
            SettingInfoUtil.getInstance().setPrivacyProtectInterval(0)
        }
    }

    /**
     * 修改手势密码
     */
    private fun modifyGesturePwd() {
        operateType = OPERATE_TYPE_MODIFY_GESTURE
        // needVerifyLocalIdentity is cleared after the first successful check, so later changes in
        // the same activity instance skip the prompt.
        if (needVerifyLocalIdentity) {
            verifyLocalIdentity()
        } else {
            handleVerifyLocalIdentitySuccess()
        }
    }

    /**
     *
     * @desc  修改安全隐私保护时长
     *
     */
    private fun modifyPrivacyProtect() {
        operateType = OPERATE_TYPE_MODIFY_PRIVACY_PROTECT
        if (needVerifyLocalIdentity) {
            verifyLocalIdentity()
        } else {
            handleVerifyLocalIdentitySuccess()
        }
    }

    /**
     * The same auth-mode test as verifyLocalIdentity, but this path also fetches an authorization
     * code before enabling a mode.
     */
    private fun verifyIdentityAndGetAuthCode() {
        if (AuthModeUtil.getInstance().isUserPwdAuthMode()) {
            verifyUserPwdAndGetAuthCode()
        } else {
            verifyPinAndGetAuthCode()
        }
    }

    /**
     *
     * @desc  验证PIN码并获取授权码
     *
     */
    private fun verifyPinAndGetAuthCode() {
        // The callback is given this activity, and the result handlers here are public so results
        // can be delivered back to it.
        showInputPinDialog(VerifyPinAndGetAuthCodeCallback(this))
    }

    /**
     *
     * @desc  验证用户密码并获取授权码
     *
     */
    private fun verifyUserPwdAndGetAuthCode() {
        val userName = UserInfoUtil.getInstance().getUserName()
        // With no stored user name, verification happens in VerifyUserPwdActivity, and its
        // RESULT_OK reaches handleGetAuthCodeSuccess through REQUEST_CODE_VERIFY_USER_PWD;
        // otherwise a password dialog is shown for the known name.
        if (TextUtils.isEmpty(userName)) {
            val intent = Intent(this, VerifyUserPwdActivity::class.java)
            intent.putExtra("bundle", bundle)
            intent.putExtra("operate_type", operateType)
            startActivityForResult(intent, REQUEST_CODE_VERIFY_USER_PWD)
        } else {
            showInputUserPwdDialog(VerifyUserPwdAndGetAuthCodeCallback(this, userName))
        }
    }

    /**
     *
     * @desc  验证本地身份（修改手势密码、安全隐私保护时长时，需要输入PIN码或用户密码）
     *
     */
    private fun verifyLocalIdentity() {
        if (AuthModeUtil.getInstance().isUserPwdAuthMode()) {
            verifyUserPwd()
        } else {
            verifyPin()
        }
    }

    private fun verifyPin() {
        showInputPinDialog(VerifyPinCallback(this))
    }

    private fun verifyUserPwd() {
        showInputUserPwdDialog(object : UacInputDialog.InputCompleteCallback {
            override fun onComplete(uacInputDialog: UacInputDialog, inputContent: CharSequence) {
                // Input made only of characters up to a space, such as "   ", counts as empty: a
                // toast appears and the dialog stays open.
                if (TextUtils.isEmpty(inputContent.toString().trim { it <= ' ' })) {
                    showToast(R.string.uac_password_is_null)
                } else {
                    uacInputDialog.dismiss()
                    // The untrimmed input must match the stored password exactly, so " abc" fails
                    // against "abc". A failure opens the retry dialog.
                    if (inputContent.toString() == UserInfoUtil.getInstance().getPassword()) {
                        handleVerifyLocalIdentitySuccess()
                    } else {
                        showRetryDialog(getString(R.string.uac_password_is_error))
                    }
                }
            }

        })
    }

    /**
     * @desc  处理获取授权码结果
     */
    fun handleGetAuthCodeResult(errorCode: Int) {
        // The loading dialog is hidden before any branch. Zero means success; the other codes are
        // checked in a fixed order, and anything unmatched falls through to the generic error
        // dialog.
        hideLoadingDialog()
        if (errorCode == 0) {
            // 获取授权码成功
            handleGetAuthCodeSuccess()
        } else if (errorCode == -109) {
            // PIN码错误
            showUacDialog(ErrorCodeUtil.getPinErrorMsg())
        } else if (ErrorCodeUtil.isPasswordError(errorCode)) {
            // 密码错误
            showRetryDialog(getString(R.string.uac_password_is_error))
        } else if (ErrorCodeUtil.isIdpError(errorCode)) {
            // IDP相关错误
            showRetryDialog(ErrorCodeUtil.getIdpErrorMsg())
        } else {
            // 显示错误对话框
            showErrorDialog(errorCode)
        }
    }

    /**
     *
     * @desc  处理获取授权码成功
     *
     */
    private fun handleGetAuthCodeSuccess() {
        hideLoadingDialog()
        // Only the two enable operations launch a setting activity here; the modify types are
        // handled in handleVerifyLocalIdentitySuccess.
        if (operateType == OPERATE_TYPE_ENABLE_FINGERPRINT) {
            startActivityForResult(Intent(this, FingerprintSettingActivity::class.java),
                    REQUEST_CODE_SETTING_FINGERPRINT)
        } else if (operateType == OPERATE_TYPE_ENABLE_GESTURE) {
            startActivityForResult(Intent(this, GestureSettingActivity::class.java),
                    REQUEST_CODE_SETTING_GESTURE)
        }
    }

    /**
     *
     * @desc  处理验证本地身份成功（验证PIN码或用户密码成功）
     *
     */
    fun handleVerifyLocalIdentitySuccess() {
        // Cleared before dispatch, so even if the user cancels the next screen, the following
        // modification skips verification.
        needVerifyLocalIdentity = false
        if (operateType == OPERATE_TYPE_MODIFY_GESTURE) {
            startActivityForResult(Intent(this, GestureSettingActivity::class.java),
                    REQUEST_CODE_MODIFY_GESTURE)
        } else if (operateType == OPERATE_TYPE_MODIFY_PRIVACY_PROTECT) {
            // The listener rereads the interval label from SettingInfoUtil, so the text shows
            // whatever is stored after the choice.
            val dialog = UacTimeIntervalDialog(this)
            dialog.setIntervalCheckListener(object : UacTimeIntervalDialog.IntervalCheckListener {
                override fun onChecked(privacyProtectInterval: Int) {
                    timeIntervalText!!.text = SettingInfoUtil.getInstance().getPrivacyProtectIntervalString()
                }
            })
            dialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored, so the switches and rows keep their previous
        // state.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_VERIFY_USER_PWD) {
                handleGetAuthCodeSuccess()
            }
            if (requestCode == REQUEST_CODE_SETTING_FINGERPRINT) {
                fingerprintSwitch!!.isChecked = true
                privacyProtectLayout!!.visibility = View.VISIBLE
                // The switch and row are updated and the protection timestamp is refreshed before
                // UacActivityManager.finishAllActivity is called.
                SettingInfoUtil.getInstance().updatePrivacyProtectTimestamp()
                UacActivityManager.getInstance().finishAllActivity()
            }
            if (requestCode == REQUEST_CODE_SETTING_GESTURE) {
                // Gesture enabling also reveals the modify-gesture row, which initView hides while
                // gesture login is off.
                gestureSwitch!!.isChecked = true
                privacyProtectLayout!!.visibility = View.VISIBLE
                modifyGestureLayout!!.visibility = View.VISIBLE
                SettingInfoUtil.getInstance().updatePrivacyProtectTimestamp()
                UacActivityManager.getInstance().finishAllActivity()
            }
            if (requestCode == REQUEST_CODE_MODIFY_GESTURE) {
                // Modifying the gesture only shows a toast; the switches and stored flags stay as
                // they are.
                showToast(R.string.uac_modify_gesture_pwd_success)
            }
        }
    }

    /**
     * Retry reruns the whole operation recorded in operateType, so verification starts again from
     * the beginning; for example, a wrong password while enabling gestures leads back to
     * enableGestureAuth.
     */
    private fun showRetryDialog(errorMsg: String) {
        val dialog = UacCommonDialog(this, 2)
        dialog.setSummary(errorMsg + "，是否重试？")
        dialog.setCancelButton(DismissDialogClickListener(dialog))
        dialog.setConfirmButton(R.string.uac_retry, View.OnClickListener {
            dialog.dismiss()
            if (operateType == OPERATE_TYPE_ENABLE_FINGERPRINT) {
                enableFingerprintAuth()
            } else if (operateType == OPERATE_TYPE_ENABLE_GESTURE) {
                enableGestureAuth()
            } else if (operateType == OPERATE_TYPE_MODIFY_GESTURE) {
                modifyGesturePwd()
            } else if (operateType == OPERATE_TYPE_MODIFY_PRIVACY_PROTECT) {
                modifyPrivacyProtect()
            }
        })
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope after the base class cleanup, so no coroutine started here
        // outlives the activity.
        cancel()
    }
}
