/*
 * Continuing clears the saved user, opens the login page for the current auth mode (cert or
 * user-password) with the same bundle, then finishes. If neither mode is set, no page opens. Back
 * leaves without clearing.
 */
package com.ralvalor.uniteauth.presenter

import android.os.Bundle
import android.view.View
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.UserInfoUtil
import com.ralvalor.uniteauth.view.UacTitleBar

/**
 * 身份提供方（IDP）已变化的提示页：继续则清除本地用户，进入当前认证方式的登录页
 */
class IdpChangedActivity : UacBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uac_activity_idp_changed)
        findViewById<UacTitleBar>(R.id.uac_title_bar).setBackListener(View.OnClickListener { finish() })
        findViewById<View>(R.id.bt_continue).setOnClickListener {
            // The user is cleared before the mode check, so it happens even when no login page
            // opens.
            UserInfoUtil.getInstance().clearUserInfo()
            val bundle = intent.getBundleExtra("bundle")
            if (AuthModeUtil.getInstance().isCertAuthMode()) {
                gotoCertLoginActivity(bundle)
            } else if (AuthModeUtil.getInstance().isUserPwdAuthMode()) {
                gotoUserLoginActivity(bundle)
            }
            finish()
        }
    }
}
