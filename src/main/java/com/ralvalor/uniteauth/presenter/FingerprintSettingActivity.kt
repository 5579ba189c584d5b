/*
 * Enables fingerprint login once a fingerprint check passes. The dialog opens straight away and
 * can be reopened from the icon. Its success callback stores the fid via SettingInfoUtil, sets
 * RESULT_OK and finishes. Leaving by the back button finishes with no result set.
 */
package com.ralvalor.uniteauth.presenter

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.data.local.UacPreference
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.view.UacFingerprintDialog
import com.ralvalor.uniteauth.view.UacTitleBar

/**
 * 设置指纹：校验一次指纹，记录其fid并开启指纹登录
 */
class FingerprintSettingActivity : UacBaseActivity() {

    private lateinit var fingerprintDialog: UacFingerprintDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uac_activity_fingerprint_setting)
        findViewById<UacTitleBar>(R.id.uac_title_bar).setBackListener(View.OnClickListener { finish() })
        // Same soter-or-system choice as the login prompt in BaseLoginActivity.
        val fingerprintType = if (UacPreference.getInstance().isSupportTencentSoter()) {
            UacFingerprintDialog.FINGERPRINT_TYPE_SOTER
        } else {
            UacFingerprintDialog.FINGERPRINT_TYPE_SYSTEM
        }
        fingerprintDialog = UacFingerprintDialog(this, fingerprintType)
        fingerprintDialog.setSuccessCallback { fid ->
            SettingInfoUtil.getInstance().enableFingerprintLogin(fid)
            setResult(Activity.RESULT_OK)
            finish()
        }
        // 点击指纹图标再次校验
        findViewById<View>(R.id.iv_fingerprint).setOnClickListener { fingerprintDialog.show() }
        fingerprintDialog.show()
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive this page's
        // window.
        fingerprintDialog.dismiss()
        super.onDestroy()
    }
}
