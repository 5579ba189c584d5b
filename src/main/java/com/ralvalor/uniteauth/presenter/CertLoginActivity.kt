/*
 * Runs a login screen that first checks a safe card, then logs in either with a PIN the user types
 * (Cert mode) or, when an authorize id and a stored PIN exist and the last PIN check did not fail,
 * by fingerprint or gesture using the stored PIN. onCreate shows a loading dialog and launches the
 * card check on the activity's MainScope. handleInitSafeCardResult fills in the card name and lets
 * initAuthMode pick the starting mode. clickLoginButton acts on currentLoginMode, startLogin
 * launches the login coroutine, and handleLoginResult maps its error code to a dialog, a fall back
 * to Cert mode, or success. toAddFid carries an unknown fingerprint id from the fingerprint dialog
 * to a successful login, where it is saved.
 */
package com.ralvalor.uniteauth.presenter

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralvalor.multichip.jniapi.JarJniApiProxy
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.bean.LoginMode
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import com.ralvalor.uniteauth.utils.SafeCardUtil
import com.ralvalor.uniteauth.utils.SettingInfoUtil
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
 * Delegating to MainScope makes every launch here run on the main thread, so result handlers can
 * touch views directly; the scope is cancelled in onDestroy.
 */
class CertLoginActivity : BaseLoginActivity(), CoroutineScope by MainScope() {

    private lateinit var safeCardNameTv: TextView
    private lateinit var pinInputLayout: RelativeLayout
    private lateinit var pinEt: EditText
    private lateinit var loginBt: Button

    /**
     * Stays null until initSafeCard runs. handleInitSafeCardResult dereferences it with !! only
     * for result 0, which initSafeCard returns only after storing a non-null proxy.
     */
    private var jarJniApiProxy: JarJniApiProxy? = null

    /**
     * Becomes true only after a successful card check; until then onStart skips its login mode
     * checks, because onStart can run before the check finishes.
     */
    private var isSafeCardInitialized = false
    /**
     * Set only when a verified fingerprint's id is not in the saved list. A later successful
     * fingerprint-mode login saves it, and while it is set a -109 result is reported as for a
     * typed PIN.
     */
    private var toAddFid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uac_activity_cert_login)
        initTitle()
        initView()
        initBottomSheetDialog()
        // Hidden again in handleInitSafeCardResult on both success and failure.
        showLoadingDialog(R.string.uac_check_ing)
        launch {
            runInitSafeCard()
        }
    }

    override fun initView() {
        super.initView()

        val appIconIv = findViewById<UacImageView>(R.id.iv_app_logo)
        appIconIv.setDrawableOrUrl(AuthModeUtil.getInstance().appIcon, AuthModeUtil.getInstance().appIconUrl)

        val appNameTv = findViewById<TextView>(R.id.tv_app_name)
        appNameTv.text = AuthModeUtil.getInstance().appName
        safeCardNameTv = findViewById(R.id.tv_safe_card_name)
        pinInputLayout = findViewById(R.id.layout_pin_input)
        pinEt = findViewById(R.id.et_pin)
        // The login button is enabled only while the PIN field is non-empty; clearing it disables
        // the button again.
        pinEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                setViewEnable(loginBt, s.isNotEmpty())
            }
        })
        pinEt.transformationMethod = PasswordTransformationMethod.getInstance()
        val hideShowPwdCb = findViewById<CheckBox>(R.id.cb_hide_show_pwd)
        hideShowPwdCb.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                pinEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pinEt.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            //切换后将EditText光标置于末尾
            pinEt.setSelection(pinEt.length())
        }

        loginBt = findViewById(R.id.bt_login)
        loginBt.setOnClickListener {
            clickLoginButton()
        }
    }

    /**
     * Returns 0 on success, -105 when no proxy is obtained and -106 when the card serial is empty.
     * The serial-changed flag is set only when a non-empty stored serial differs from the card's;
     * an empty or missing stored serial counts as unchanged.
     */
    internal fun initSafeCard(): Int {
        jarJniApiProxy = SafeCardUtil.getInstance().getJniApiProxy(applicationContext, "", -1)
        if (jarJniApiProxy == null) {
            return -105
        }
        val sn = SafeCardUtil.getInstance().sn
        if (TextUtils.isEmpty(sn)) {
            return -106
        } else {
            val userInfoSn = UserInfoUtil.getInstance().sn
            if (!userInfoSn.isNullOrEmpty() && userInfoSn != sn) {
                UserInfoUtil.getInstance().setSnChanged(true)
            } else {
                UserInfoUtil.getInstance().setSnChanged(false)
            }
        }
        return 0
    }

    /**
     * Any non-zero code shows a toast and closes the activity, so no login mode is ever chosen
     * after a failed check.
     */
    internal fun handleInitSafeCardResult(errorCode: Int) {
        hideLoadingDialog()
        if (errorCode == 0) {
            isSafeCardInitialized = true
            val cardType = SafeCardUtil.CARD_TYPE_STR_MAP[jarJniApiProxy!!.cardType]
            safeCardNameTv.text = getString(R.string.uac_input_safe_card_pin, getString(cardType))

            initAuthMode()

        } else {
            showErrorToast(errorCode)
            finish()
        }
    }

    /**
     * Fingerprint is checked before gesture, so with both enabled fingerprint wins. Either one
     * also needs a non-empty authorize id, a stored PIN and no failed last PIN check; it then
     * hides the PIN input and logs in at once. Any missing condition leaves Cert mode with the
     * login button disabled until a PIN is typed.
     */
    private fun initAuthMode() {
        val authorizeId = UserInfoUtil.getInstance().sub
        if (!authorizeId.isNullOrEmpty()) {
            val pin = SafeCardUtil.getInstance().pin
            if (!pin.isNullOrEmpty()) {
                if (!SafeCardUtil.getInstance().isLastVerifyPinFailed()) {
                    if (SettingInfoUtil.getInstance().isFingerprintLoginEnabled()) {
                        currentLoginMode = LoginMode.FINGERPRINT
                        safeCardNameTv.visibility = View.INVISIBLE
                        pinInputLayout.visibility = View.INVISIBLE
                        clickLoginButton()
                        refreshOtherLoginMode()
                        return
                    }
                    if (SettingInfoUtil.getInstance().isGestureLoginEnabled()) {
                        currentLoginMode = LoginMode.GESTURE
                        safeCardNameTv.visibility = View.INVISIBLE
                        pinInputLayout.visibility = View.INVISIBLE
                        clickLoginButton()
                        refreshOtherLoginMode()
                        return
                    }
                }
            }
        }
        currentLoginMode = LoginMode.Cert
        setViewEnable(loginBt, false)
        refreshOtherLoginMode()
    }

    /*刷新另一种登录方式列表*/
    override fun refreshOtherLoginMode() {
        super.refreshOtherLoginMode()
        if (currentLoginMode == LoginMode.Cert) {
            // Cert mode shows the PIN field, so the window resizes for the keyboard; other modes
            // leave the layout unchanged.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
    }

    /**
     * Cert mode sends the typed text. Fingerprint and gesture modes log in directly with the
     * stored PIN unless the privacy-protect timeout has passed; then the user must first pass the
     * fingerprint dialog or the gesture screen.
     */
    private fun clickLoginButton() {
        if (currentLoginMode == LoginMode.Cert) {
            startLogin(pinEt.text.toString())
        } else if (currentLoginMode == LoginMode.FINGERPRINT) {
            if (SettingInfoUtil.getInstance().isPrivacyProtectTimeout()) {
                showFingerprintLoginDialog(object : UacFingerprintDialog.SuccessCallback {
                    override fun onSuccess(fid: String) {
                        handleFingerprintSuccess(fid)
                    }
                })
            } else {
                startLogin()
            }
        } else if (currentLoginMode == LoginMode.GESTURE) {
            if (SettingInfoUtil.getInstance().isPrivacyProtectTimeout()) {
                gotoGestureLoginActivity(bundle)
            } else {
                startLogin()
            }
        }
    }

    /**
     * Three outcomes: no fid, or a fid already saved, logs in without changing the saved ids. An
     * unknown fid is kept in toAddFid and the user can retry or type the PIN to add it.
     */
    private fun handleFingerprintSuccess(fid: String) {
        // 每次验证重新判断，上一次未通过的 fid 不再保留
        toAddFid = null
        if (TextUtils.isEmpty(fid)) {
            //指纹校验成功，但未获取到 fid，登录时不更新 fid
            startLogin()
        } else {
            if (SettingInfoUtil.getInstance().containsFingerprintId(fid)) {
                //指纹校验成功，且获取到的 fid 在已添加的列表中，登录时不更新 fid
                startLogin()
            } else {
                //指纹校验通过，但是 fid 不匹配，提示用户是否添加当前手指指纹
                toAddFid = fid
                val dialog = UacCommonDialog(this, 3)
                dialog.setSummary(R.string.uac_not_verify_fid)
                // Retry runs clickLoginButton again while the mode is still fingerprint, so the
                // same timeout check decides what comes next.
                dialog.setCancelButton(R.string.uac_try_again, View.OnClickListener {
                    dialog.dismiss()
                    clickLoginButton()
                })
                dialog.setConfirmButton(R.string.uac_add_fid, View.OnClickListener {
                    dialog.dismiss()
                    verifyPinAndAddFid()
                })
                dialog.show()
            }
        }
    }

    /**
     * Input that is empty after trimming only shows a toast and keeps the dialog open; otherwise
     * the untrimmed text is the PIN. The mode stays fingerprint, so a successful login saves
     * toAddFid.
     */
    private fun verifyPinAndAddFid() {
        showInputPinDialog(object : UacInputDialog.InputCompleteCallback {
            override fun onComplete(dialog: UacInputDialog, inputContent: CharSequence) {
                if (TextUtils.isEmpty(inputContent.toString().trim())) {
                    showToast(R.string.uac_pin_input_null)
                } else {
                    dialog.dismiss()
                    startLogin(inputContent.toString())
                }
            }
        })
    }

    /**
     * The default is read at each call, so fingerprint and gesture logins use the PIN stored at
     * that moment.
     */
    private fun startLogin(pin: String = SafeCardUtil.getInstance().pin) {
        showLoadingDialog(R.string.uac_login_ing)
        launch {
            runLogin(pin)
        }
    }

    /**
     * Runs each time the activity becomes visible. Once the card is ready it falls back to Cert
     * mode when the stored PIN is empty, the last PIN check failed, or the current mode's setting
     * has been turned off.
     */
    override fun onStart() {
        super.onStart()
        if (!isSafeCardInitialized) {
            return
        } else {
            if (!TextUtils.isEmpty(SafeCardUtil.getInstance().pin)) {
                if (SafeCardUtil.getInstance().isLastVerifyPinFailed()) {
                    changeLoginMode(LoginMode.Cert)
                    return
                }
            } else {
                changeLoginMode(LoginMode.Cert)
                return
            }
        }
        if (currentLoginMode == LoginMode.FINGERPRINT) {
            if (!SettingInfoUtil.getInstance().isFingerprintLoginEnabled()) {
                changeLoginMode(LoginMode.Cert)
                return
            }
        }
        if (currentLoginMode == LoginMode.GESTURE) {
            if (!SettingInfoUtil.getInstance().isGestureLoginEnabled()) {
                changeLoginMode(LoginMode.Cert)
                return
            }
        }
    }

    /**
     * A request for the current mode does nothing. Switching to fingerprint or gesture needs that
     * setting enabled (else a not-enabled dialog), a stored PIN and no failed last check (else a
     * PIN-changed dialog); in both failure cases the mode stays as it was. A successful switch
     * logs in immediately.
     */
    override fun changeLoginMode(loginMode: LoginMode) {
        if (currentLoginMode == loginMode) {
            return
        }
        if (loginMode == LoginMode.Cert) {
            currentLoginMode = loginMode
            refreshOtherLoginMode()
            safeCardNameTv.visibility = View.VISIBLE
            pinInputLayout.visibility = View.VISIBLE
            pinEt.setText("")
            pinEt.requestFocus()
            setViewEnable(loginBt, false)
            return
        }
        if (loginMode == LoginMode.FINGERPRINT) {
            if (!SettingInfoUtil.getInstance().isFingerprintLoginEnabled()) {
                showFingerprintLoginNotEnabledDialog(bundle)
                return
            }
        }
        if (loginMode == LoginMode.GESTURE) {
            if (!SettingInfoUtil.getInstance().isGestureLoginEnabled()) {
                showGestureLoginNotEnabledDialog(bundle)
                return
            }
        }

        if (!TextUtils.isEmpty(SafeCardUtil.getInstance().pin)) {
            if (!SafeCardUtil.getInstance().isLastVerifyPinFailed()) {
                currentLoginMode = loginMode
                refreshOtherLoginMode()
                safeCardNameTv.visibility = View.INVISIBLE
                pinInputLayout.visibility = View.INVISIBLE
                setViewEnable(loginBt, true)
                clickLoginButton()
                return
            }
        }
        showUacDialog(R.string.uac_pin_modifyed)
    }

    /**
     * For -109 outside Cert mode with no fid being added, a network error keeps the current mode
     * and only shows it; any other PIN error drops to Cert mode. When already in Cert mode,
     * changeLoginMode returns at once, so the typed PIN stays in the field.
     */
    internal fun handleLoginResult(errorCode: Int) {
        hideLoadingDialog()
        if (errorCode == 0) {
            handleLoginSuccess()
        } else if (errorCode == -109) {
            // A PIN typed to add a finger is reported like one typed in Cert mode.
            if (currentLoginMode == LoginMode.Cert || !TextUtils.isEmpty(toAddFid)) {
                showUacDialog(ErrorCodeUtil.getPinErrorMsg())
            } else {
                if (ErrorCodeUtil.isVHSMNetworkError(ErrorCodeUtil.getPinErrorCode())) {
                    showErrorDialog(ErrorCodeUtil.getPinErrorCode())
                } else {
                    showUacDialog(R.string.uac_pin_modifyed)
                    changeLoginMode(LoginMode.Cert)
                }
            }
        } else if (errorCode == -114
                || errorCode == -115) {
            showUacDialog(R.string.uac_pin_modifyed)
            changeLoginMode(LoginMode.Cert)
        } else if (ErrorCodeUtil.isAuthorizeIdInvalid(errorCode)) {
            showUacDialog(R.string.uac_authorize_id_invalid_pin)
            // The authorize id is removed, so initAuthMode on a later screen finds it empty and
            // starts in Cert mode.
            UserInfoUtil.getInstance().deleteAuthorizeId()
            changeLoginMode(LoginMode.Cert)
        } else {
            showErrorDialog(errorCode)
        }
    }

    /**
     * Only fingerprint logins save a new fid and refresh the privacy-protect timestamp. Because &&
     * binds tighter than ||, all activities close when gesture or fingerprint login is enabled, or
     * when neither is supported; otherwise the user is offered to set one up.
     */
    private fun handleLoginSuccess() {
        if (currentLoginMode == LoginMode.FINGERPRINT) {
            if (!TextUtils.isEmpty(toAddFid)) {
                SettingInfoUtil.getInstance().setFingerprintId(toAddFid)
            }
            SettingInfoUtil.getInstance().updatePrivacyProtectTimestamp()
        }
        if (SettingInfoUtil.getInstance().isGestureLoginEnabled() || SettingInfoUtil.getInstance().isFingerprintLoginEnabled() ||
                !AuthModeUtil.getInstance().isSupportFingerprintLogin() && !AuthModeUtil.getInstance().isSupportGestureLogin()) {
            UacActivityManager.getInstance().finishAllActivity()
        } else {
            recommendFingerprintGesture()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the coroutines launched by this activity, so a pending check or login does not
        // reach its result handler after the activity is gone.
        cancel()
    }

}
