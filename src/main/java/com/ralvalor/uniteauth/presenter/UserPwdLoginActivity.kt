/*
 * A login screen that signs a user in with a typed username and password or, when credentials are
 * stored, replays them after fingerprint or gesture verification. onCreate builds the views, then
 * initAuthMode picks the starting mode from the stored credentials and settings and may call
 * clickLoginButton at once; onStart checks again each time the screen returns, in case a mode was
 * switched off. clickLoginButton routes by currentLoginMode to startLogin, which runs performLogin
 * in the activity's MainScope; onDestroy cancels that scope. toAddFid carries an unmatched
 * fingerprint ID through a password check until handleLoginSuccess stores it.
 */
package com.ralvalor.uniteauth.presenter

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView

import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.bean.LoginMode
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.utils.SoftKeyboardUtil
import com.ralvalor.uniteauth.utils.UacActivityManager
import com.ralvalor.uniteauth.utils.UserInfoUtil
import com.ralvalor.uniteauth.view.UacCommonDialog
import com.ralvalor.uniteauth.view.UacFingerprintDialog
import com.ralvalor.uniteauth.view.UacImageView
import com.ralvalor.uniteauth.view.UacInputDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 用户密码登录页面
 */
class UserPwdLoginActivity : BaseLoginActivity(), CoroutineScope by MainScope() {

    /**
     * Shown instead of the username input when a stored user exists; it is internal, so other code
     * in the module can reach it, like passwordEt.
     */
    internal lateinit var userInfoLayout: View
    private lateinit var userNameInputLayout: View
    private lateinit var userPwdInputLayout: View
    private lateinit var userNameEt: EditText
    internal lateinit var passwordEt: EditText
    private lateinit var loginBt: Button

    /**
     * Fingerprint ID from a verification that matched no stored ID, held only until a
     * password-confirmed login lets handleLoginSuccess save it; every new fingerprint result
     * resets it.
     */
    private var toAddFid: String? = null

    /**
     * initView must run before initAuthMode, because initAuthMode reads the lateinit fields
     * loginBt and userPwdInputLayout and would throw if they were still unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uac_activity_user_login)
        initTitle()
        initView()
        initBottomSheetDialog()
        initAuthMode()
        SoftKeyboardUtil.attachToActivity(this)
    }

    override fun initView() {
        super.initView()
        val ivAppLogo: UacImageView = findViewById(R.id.iv_app_logo)
        val authModeUtil = AuthModeUtil.getInstance()
        ivAppLogo.setDrawableOrUrl(authModeUtil.appIcon, authModeUtil.appIconUrl)
        val tvAppName: TextView = findViewById(R.id.tv_app_name)
        tvAppName.text = authModeUtil.appName
        userInfoLayout = findViewById(R.id.layout_user_info)
        userNameInputLayout = findViewById(R.id.layout_user_name_input)
        userPwdInputLayout = findViewById(R.id.layout_user_pwd_input)
        userNameEt = findViewById(R.id.et_user_name)
        // Each watcher checks the other field too, so the button is enabled only when both fields
        // are non-empty; typing "a" as the name while the password is empty leaves it disabled.
        userNameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                setViewEnable(loginBt, s.isNotEmpty() && passwordEt.length() > 0)
            }
        })
        passwordEt = findViewById(R.id.et_password)
        passwordEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                setViewEnable(loginBt, s.isNotEmpty() && userNameEt.length() > 0)
            }
        })
        passwordEt.transformationMethod = PasswordTransformationMethod.getInstance()
        val cbHideShowPwd: CheckBox = findViewById(R.id.cb_hide_show_pwd)
        cbHideShowPwd.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                passwordEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordEt.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the password after switching between masked and
            // plain display.
            passwordEt.setSelection(passwordEt.length())
        }
        loginBt = findViewById(R.id.bt_login)
        loginBt.setOnClickListener {
            clickLoginButton()
        }
        val userName = UserInfoUtil.getInstance().userName
        // With no stored name the user types one; otherwise the name field is hidden but still
        // filled with the stored name, so the watchers and clickLoginButton read it like typed
        // input.
        if (userName.isNullOrEmpty()) {
            // 输入用户名
            userNameInputLayout.visibility = View.VISIBLE
            userInfoLayout.visibility = View.GONE
            userNameEt.requestFocus()
        } else {
            // 输入密码
            userNameInputLayout.visibility = View.GONE
            userInfoLayout.visibility = View.VISIBLE
            // This setText fires the name watcher, but the password is still empty, so the button
            // stays disabled.
            userNameEt.setText(UserInfoUtil.getInstance().userName)
            passwordEt.requestFocus()
            val tvUserNickName: TextView = findViewById(R.id.tv_user_nick_name)
            tvUserNickName.text = UserInfoUtil.getInstance().nickname
            // 切换/删除用户弹窗
            val contentView =
                LayoutInflater.from(this).inflate(
                    R.layout.uac_change_delete_user,
                    findViewById<ViewGroup>(android.R.id.content), false
                )
            // Outside touches do not close the popup; each menu entry dismisses it after running
            // its action.
            val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            popupWindow.isOutsideTouchable = false
            val lyChangeUser: View = contentView.findViewById(R.id.ly_change_user)
            lyChangeUser.setOnClickListener {
                changeUser()
                popupWindow.dismiss()
            }
            val lyDeleteUser: View = contentView.findViewById(R.id.ly_delete_user)
            lyDeleteUser.setOnClickListener {
                deleteUser()
                popupWindow.dismiss()
            }
            val cbChangeDeleteUser: CheckBox = findViewById(R.id.cb_change_delete_user)
            // 选中时（先收起软键盘）展开切换/删除用户弹窗，取消选中时收起
            cbChangeDeleteUser.setOnCheckedChangeListener(KeyboardPopupCheckedListener(this, popupWindow))
        }
    }

    /**
     * Stored name and password are both required before fingerprint or gesture is tried, and
     * fingerprint wins when both are enabled. The mode is assigned directly rather than through
     * changeLoginMode, which returns early on an unchanged mode and would re-run settings checks
     * already done here.
     */
    private fun initAuthMode() {
        val userName = UserInfoUtil.getInstance().userName
        val userPwd = UserInfoUtil.getInstance().password
        if (userName.isNullOrEmpty() || userPwd.isNullOrEmpty()) {
            // 切换到输入用户名密码的登录方式
            currentLoginMode = LoginMode.UserPwd
            setViewEnable(loginBt, false)
        } else {
            // 优先调起指纹模式
            if (SettingInfoUtil.getInstance().isFingerprintLoginEnabled) {
                currentLoginMode = LoginMode.FINGERPRINT
                userPwdInputLayout.visibility = View.INVISIBLE
                setViewEnable(loginBt, true)
                clickLoginButton()
            } else if (SettingInfoUtil.getInstance().isGestureLoginEnabled) {
                // 其次手势模式
                currentLoginMode = LoginMode.GESTURE
                userPwdInputLayout.visibility = View.INVISIBLE
                setViewEnable(loginBt, true)
                clickLoginButton()
            } else {
                // 指纹和手势都未开启，使用用户名密码登录
                currentLoginMode = LoginMode.UserPwd
                setViewEnable(loginBt, false)
            }
        }
        refreshOtherLoginMode()
    }

    /**
     * Also runs right after onCreate, where the mode already matches, so changeLoginMode returns
     * at once; it matters when the screen returns after credentials were cleared or a mode was
     * disabled elsewhere.
     */
    override fun onStart() {
        super.onStart()
        val userName = UserInfoUtil.getInstance().userName
        val userPwd = UserInfoUtil.getInstance().password
        if (userName.isNullOrEmpty() || userPwd.isNullOrEmpty()) {
            // 切换到输入用户名密码的登录方式
            changeLoginMode(LoginMode.UserPwd)
        } else {
            if (currentLoginMode == LoginMode.FINGERPRINT && !SettingInfoUtil.getInstance().isFingerprintLoginEnabled) {
                // 指纹登录已关闭，切换到输入用户名密码的登录方式
                changeLoginMode(LoginMode.UserPwd)
            } else if (currentLoginMode == LoginMode.GESTURE && !SettingInfoUtil.getInstance().isGestureLoginEnabled) {
                // 手势登录已关闭，切换到输入用户名密码的登录方式
                changeLoginMode(LoginMode.UserPwd)
            }
        }
    }

    /**
     * The early return means asking for the current mode does nothing; for example, switching to
     * UserPwd while already in it does not clear a typed password.
     */
    override fun changeLoginMode(loginMode: LoginMode) {
        if (currentLoginMode == loginMode) {
            return
        }
        if (loginMode == LoginMode.UserPwd) {
            currentLoginMode = loginMode
            refreshOtherLoginMode()
            userPwdInputLayout.visibility = View.VISIBLE
            // Clearing the field drops any stale password; the watcher then sees it empty and the
            // button stays disabled.
            passwordEt.setText("")
            passwordEt.requestFocus()
            setViewEnable(loginBt, false)
        } else {
            // 检查指纹/手势模式是否开启
            if (loginMode == LoginMode.FINGERPRINT && !SettingInfoUtil.getInstance().isFingerprintLoginEnabled) {
                // Returning here leaves currentLoginMode unchanged, so the screen stays in its
                // previous mode.
                showFingerprintLoginNotEnabledDialog(bundle)
                return
            }
            if (loginMode == LoginMode.GESTURE && !SettingInfoUtil.getInstance().isGestureLoginEnabled) {
                showGestureLoginNotEnabledDialog(bundle)
                return
            }
            // 检查本地的密码是否还存在
            if (TextUtils.isEmpty(UserInfoUtil.getInstance().password)) {
                // 禁止请求，并且提示用户密码可能已经失效
                showUacDialog(R.string.uac_password_modifyed)
                return
            }
            currentLoginMode = loginMode
            refreshOtherLoginMode()
            userPwdInputLayout.visibility = View.INVISIBLE
            setViewEnable(loginBt, true)
            // Starts verification immediately instead of waiting for a button press, since no
            // input is shown in this mode.
            clickLoginButton()
        }
    }

    override fun refreshOtherLoginMode() {
        super.refreshOtherLoginMode()
        if (currentLoginMode == LoginMode.UserPwd) {
            // Pan mode keeps the focused password field visible above the keyboard; the other
            // modes have no field to type into, so the window is left unadjusted.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
    }

    private fun clickLoginButton() {
        if (currentLoginMode == LoginMode.UserPwd) {
            val username = userNameEt.text.toString()
            val password = passwordEt.text.toString()
            startLogin(username, password)
        } else if (currentLoginMode == LoginMode.FINGERPRINT) {
            // When the privacy protection timeout has passed the user must verify again; otherwise
            // the stored credentials are sent at once without prompting.
            if (SettingInfoUtil.getInstance().isPrivacyProtectTimeout) {
                val successCallback = object : UacFingerprintDialog.SuccessCallback {
                    override fun onSuccess(fid: String) {
                        handleFingerprintSuccess(fid)
                    }
                }
                showFingerprintLoginDialog(successCallback)
            } else {
                startLogin()
            }
        } else if (currentLoginMode == LoginMode.GESTURE) {
            if (SettingInfoUtil.getInstance().isPrivacyProtectTimeout) {
                gotoGestureLoginActivity(bundle)
            } else {
                startLogin()
            }
        }
    }

    /**
     * Outcomes: an empty fid or one found among the stored IDs logs in with stored credentials;
     * any other fid, say "x", sets toAddFid to "x" and offers a retry or adding it.
     */
    private fun handleFingerprintSuccess(fid: String) {
        // 每次验证重新判断，上一次未通过的 fid 不再保留
        toAddFid = null
        if (TextUtils.isEmpty(fid)) {
            startLogin()
        } else if (SettingInfoUtil.getInstance().containsFingerprintId(fid)) {
            startLogin()
        } else {
            toAddFid = fid
            // 指纹与本地记录中的FID对比未通过
            val uacCommonDialog = UacCommonDialog(this, 3)
            uacCommonDialog.setSummary(R.string.uac_not_verify_fid)
            uacCommonDialog.setCancelButton(R.string.uac_try_again) {
                uacCommonDialog.dismiss()
                // Retrying re-enters clickLoginButton, which in fingerprint mode checks the
                // timeout again before showing the fingerprint dialog.
                clickLoginButton()
            }
            uacCommonDialog.setConfirmButton(R.string.uac_add_fid){
                uacCommonDialog.dismiss()
                verifyUserPwdAndAddFid()
            }
            uacCommonDialog.show()
        }
    }

    /**
     * Blank or whitespace-only input shows a toast and keeps the dialog open. Otherwise the stored
     * username is sent with the typed password, still in fingerprint mode, so the pending fid is
     * saved only if that login succeeds.
     */
    private fun verifyUserPwdAndAddFid() {
        showInputUserPwdDialog(object : UacInputDialog.InputCompleteCallback {
            override fun onComplete(dialog: UacInputDialog, inputContent: CharSequence) {
                if (TextUtils.isEmpty(inputContent.toString().trim())) {
                    showToast(R.string.uac_password_is_null)
                    return
                }
                val userName = UserInfoUtil.getInstance().userName
                dialog.dismiss()
                showLoadingDialog(R.string.uac_verify_password_ing)
                startLogin(userName, inputContent.toString())
            }
        })
    }

    /**
     * The default arguments are read from UserInfoUtil at call time, so calls without arguments
     * always send the currently stored credentials.
     */
    private fun startLogin(userName: String = UserInfoUtil.getInstance().userName,
                           password: String = UserInfoUtil.getInstance().password) {
        showLoadingDialog(R.string.uac_login_ing)
        // Runs in the activity's MainScope, so cancelling that scope in onDestroy stops a login
        // still in progress.
        launch {
            performLogin(userName, password)
        }
    }

    /**
     * Only fingerprint mode saves the pending fid and refreshes the privacy protection timestamp.
     * Fingerprint or gesture is recommended only when neither is enabled and at least one is
     * supported; in every other case all activities tracked by UacActivityManager are finished.
     */
    internal fun handleLoginSuccess() {
        // 登陆成功，记录隐私保护时间戳及指纹ID
        if (currentLoginMode == LoginMode.FINGERPRINT) {
            if (!TextUtils.isEmpty(toAddFid)) {
                // toAddFid is a var property, so no smart cast applies; the emptiness check just
                // above rules out null here.
                SettingInfoUtil.getInstance().fingerprintId = toAddFid!!
            }
            SettingInfoUtil.getInstance().updatePrivacyProtectTimestamp()
        }
        // 推荐使用指纹/手势
        if (!SettingInfoUtil.getInstance().isGestureLoginEnabled &&
            !SettingInfoUtil.getInstance().isFingerprintLoginEnabled &&
            (AuthModeUtil.getInstance().isSupportFingerprintLogin ||
                    AuthModeUtil.getInstance().isSupportGestureLogin)) {
            recommendFingerprintGesture()
        } else {
            UacActivityManager.getInstance().finishAllActivity()
        }
    }

    private fun changeUser() {
        // Passes this activity's bundle on under the "bundle" key.
        val intent = Intent(this, ChangeUserActivity::class.java)
        intent.putExtra("bundle", bundle)
        startActivity(intent)
    }

    /**
     * Confirming clears the stored user and resets the screen to the empty-username state;
     * cancelling only closes the dialog.
     */
    private fun deleteUser() {
        val uacCommonDialog = UacCommonDialog(this, 2)
        uacCommonDialog.setSummary(getString(R.string.uac_delete_user_tips, UserInfoUtil.getInstance().nickname))
        uacCommonDialog.setCancelButton {
            uacCommonDialog.dismiss()
        }
        uacCommonDialog.setConfirmButton {
            UserInfoUtil.getInstance().clearUserInfo()
            userInfoLayout.visibility = View.GONE
            userNameInputLayout.visibility = View.VISIBLE
            userNameEt.setText("")
            userNameEt.requestFocus()
            // The input is reset here explicitly, because changeLoginMode below returns early when
            // the mode is already UserPwd and would then leave the old password and layout in
            // place.
            userPwdInputLayout.visibility = View.VISIBLE
            passwordEt.setText("")
            changeLoginMode(LoginMode.UserPwd)
            uacCommonDialog.dismiss()
        }
        uacCommonDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels MainScope, so a pending login coroutine cannot update views of a destroyed
        // activity.
        cancel()
    }

}
