/*
 * Base for login screens that share a title bar, a bottom sheet of other login modes, and the
 * fingerprint and gesture prompts. onCreate reads the "bundle" extra, and every jump to settings
 * copies it on. Subclasses build views with initView and initBottomSheetDialog. The sheet and
 * modeTvMap exist only after initBottomSheetDialog, so refreshOtherLoginMode and taps on the
 * other-modes link must come after it. Picking a mode in the sheet closes it and calls the
 * subclass's changeLoginMode, and every settings entry goes through gotoUacSettingActivity.
 */
package com.ralvalor.uniteauth.presenter

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.TextView
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.bean.LoginMode
import com.ralvalor.uniteauth.data.local.UacPreference
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.utils.UacActivityManager
import com.ralvalor.uniteauth.utils.UacConstant
import com.ralvalor.uniteauth.view.UacCommonDialog
import com.ralvalor.uniteauth.view.UacFingerprintDialog
import com.ralvalor.uniteauth.view.UacTitleBar

/**
 * 登录页面基类：标题栏、其他登录方式、指纹/手势的开启提示和推荐
 */
abstract class BaseLoginActivity : UacBaseActivity() {

    /**
     * Null when the intent has no "bundle" extra; it is passed on as is.
     */
    var bundle: Bundle? = null
    /**
     * refreshOtherLoginMode hides the entry equal to this, so it must hold the shown mode before a
     * refresh.
     */
    var currentLoginMode: LoginMode = LoginMode.Cert

    private lateinit var otherLoginModeTv: TextView
    private lateinit var changeModeDialog: BottomSheetDialog
    private lateinit var modeTvMap: Map<LoginMode, TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = intent.getBundleExtra("bundle")
    }

    /**
     * 标题栏：返回；支持指纹或手势登录时显示设置入口
     */
    fun initTitle() {
        val titleBar = findViewById<UacTitleBar>(R.id.uac_title_bar)
        titleBar.setBackListener(View.OnClickListener { finish() })
        val authModeUtil = AuthModeUtil.getInstance()
        // The settings icon shows only when fingerprint or gesture login is supported. It opens
        // settings with no mode to enable and with identity checking on.
        titleBar.setSettingVisible(authModeUtil.isSupportFingerprintLogin() || authModeUtil.isSupportGestureLogin())
        titleBar.setSettingListener(View.OnClickListener { gotoUacSettingActivity(bundle, null, true) })
    }

    open fun initView() {
        otherLoginModeTv = findViewById(R.id.tv_other_login_mode)
        // The lambda reads changeModeDialog only when tapped, so initBottomSheetDialog may run
        // after initView but must run before the first tap.
        otherLoginModeTv.setOnClickListener { changeModeDialog.show() }
    }

    /**
     * 其他登录方式的底部弹框
     */
    fun initBottomSheetDialog() {
        changeModeDialog = BottomSheetDialog(this)
        changeModeDialog.setContentView(R.layout.uac_change_mode_dialog)
        // Each !! throws if the sheet layout lacks that view.
        modeTvMap = mapOf(
            LoginMode.Cert to changeModeDialog.findViewById<TextView>(R.id.tv_login_mode_cert)!!,
            LoginMode.UserPwd to changeModeDialog.findViewById<TextView>(R.id.tv_login_mode_user_pwd)!!,
            LoginMode.FINGERPRINT to changeModeDialog.findViewById<TextView>(R.id.tv_login_mode_fingerprint)!!,
            LoginMode.GESTURE to changeModeDialog.findViewById<TextView>(R.id.tv_login_mode_gesture)!!
        )
        for ((loginMode, modeTv) in modeTvMap) {
            modeTv.setOnClickListener {
                changeModeDialog.dismiss()
                changeLoginMode(loginMode)
            }
        }
        // UserLoginActivity's own entries stay hidden here
        changeModeDialog.findViewById<View>(R.id.tv_mode_one)!!.visibility = View.GONE
        changeModeDialog.findViewById<View>(R.id.tv_mode_two)!!.visibility = View.GONE
        changeModeDialog.findViewById<View>(R.id.tv_cancel)!!.setOnClickListener { changeModeDialog.dismiss() }
    }

    /**
     * 按认证方式和当前登录方式，刷新可切换的其他登录方式
     */
    open fun refreshOtherLoginMode() {
        val authModeUtil = AuthModeUtil.getInstance()
        val supported = mapOf(
            LoginMode.Cert to authModeUtil.isCertAuthMode(),
            LoginMode.UserPwd to authModeUtil.isUserPwdAuthMode(),
            LoginMode.FINGERPRINT to authModeUtil.isSupportFingerprintLogin(),
            LoginMode.GESTURE to authModeUtil.isSupportGestureLogin()
        )
        var hasOtherMode = false
        for ((loginMode, modeTv) in modeTvMap) {
            // A mode is offered only if it is supported and is not the current one; a missing map
            // entry counts as unsupported. E.g. on the Cert page, with cert mode and gesture
            // supported but not fingerprint, only gesture shows and the link stays visible. With
            // nothing else supported, the link is hidden.
            val offered = supported[loginMode] == true && loginMode != currentLoginMode
            modeTv.visibility = if (offered) View.VISIBLE else View.GONE
            hasOtherMode = hasOtherMode || offered
        }
        otherLoginModeTv.visibility = if (hasOtherMode) View.VISIBLE else View.GONE
    }

    abstract fun changeLoginMode(loginMode: LoginMode)

    fun showFingerprintLoginDialog(successCallback: UacFingerprintDialog.SuccessCallback) {
        // Uses the soter type when the preference reports support, otherwise the system type;
        // FingerprintSettingActivity chooses the same way.
        val fingerprintType = if (UacPreference.getInstance().isSupportTencentSoter()) {
            UacFingerprintDialog.FINGERPRINT_TYPE_SOTER
        } else {
            UacFingerprintDialog.FINGERPRINT_TYPE_SYSTEM
        }
        val dialog = UacFingerprintDialog(this, fingerprintType)
        dialog.setSuccessCallback(successCallback)
        dialog.show()
    }

    fun showFingerprintLoginNotEnabledDialog(bundle: Bundle?) {
        showNotEnabledDialog(bundle, R.string.uac_fingerprint_login_not_enabled, UacConstant.KEY_ENABLE_FINGERPRINT)
    }

    fun showGestureLoginNotEnabledDialog(bundle: Bundle?) {
        showNotEnabledDialog(bundle, R.string.uac_gesture_login_not_enabled, UacConstant.KEY_ENABLE_GESTURE)
    }

    /**
     * Cancel just closes; confirm opens settings with enableKey set true and identity checking on.
     */
    private fun showNotEnabledDialog(bundle: Bundle?, summary: Int, enableKey: String) {
        val dialog = UacCommonDialog(this, 2)
        dialog.setSummary(summary)
        dialog.setCancelButton(DismissDialogClickListener(dialog))
        dialog.setConfirmButton(R.string.uac_enable_now, View.OnClickListener {
            dialog.dismiss()
            gotoUacSettingActivity(bundle, enableKey, true)
        })
        dialog.show()
    }

    /**
     * 登录成功后推荐开启指纹（或手势）登录；拒绝或开启后结束流程
     */
    fun recommendFingerprintGesture() {
        val settingInfoUtil = SettingInfoUtil.getInstance()
        // With the recommendation off, finishAllActivity ends the whole flow at once.
        if (!settingInfoUtil.isRecommendFingerprintAndGesture()) {
            UacActivityManager.getInstance().finishAllActivity()
            return
        }
        // Fingerprint is recommended when supported, otherwise gesture.
        val fingerprint = AuthModeUtil.getInstance().isSupportFingerprintLogin()
        val dialog = UacCommonDialog(this, 2)
        dialog.setSummary(if (fingerprint) R.string.uac_recommend_fingerprint else R.string.uac_recommend_gesture)
        dialog.setCancelButton(View.OnClickListener {
            dialog.dismiss()
            // Declining clears the setting, so later logins take the early finish above.
            settingInfoUtil.setRecommendFingerprintAndGesture(false)
            UacActivityManager.getInstance().finishAllActivity()
        })
        dialog.setConfirmButton(R.string.uac_enable_now, View.OnClickListener {
            dialog.dismiss()
            // 刚登录成功，开启时不再校验身份；开启成功后由设置页面结束流程
            gotoUacSettingActivity(bundle,
                if (fingerprint) UacConstant.KEY_ENABLE_FINGERPRINT else UacConstant.KEY_ENABLE_GESTURE, false)
        })
        dialog.show()
    }

    private fun gotoUacSettingActivity(bundle: Bundle?, enableKey: String?, needVerifyIdentity: Boolean) {
        val settingBundle = Bundle()
        // The caller's bundle is copied first, so the enable key and KEY_NEED_VERIFY_IDENTITY
        // written after it win over equal keys it holds. E.g. a bundle carrying that flag as true
        // still opens settings with false after a login recommendation.
        bundle?.let { settingBundle.putAll(it) }
        enableKey?.let { settingBundle.putBoolean(it, true) }
        settingBundle.putBoolean(UacConstant.KEY_NEED_VERIFY_IDENTITY, needVerifyIdentity)
        val intent = Intent(this, UacSettingActivity::class.java)
        intent.putExtra("bundle", settingBundle)
        startActivity(intent)
    }
}
