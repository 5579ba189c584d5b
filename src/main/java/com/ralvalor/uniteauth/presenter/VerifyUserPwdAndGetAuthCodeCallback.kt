/*
 * Logs in again with the stored user name and the password typed into the settings page's dialog,
 * passing along the intent's "bundle" extra. The login runs on the IO dispatcher behind a loading
 * dialog, and the activity handles its result.
 */
package com.ralvalor.uniteauth.presenter

import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.domain.UserPwdLoginManager
import com.ralvalor.uniteauth.view.UacInputDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 输入用户密码后重新登录获取授权码，结果交给设置页面
 */
class VerifyUserPwdAndGetAuthCodeCallback(
    private val activity: UacSettingActivity,
    private val userName: String
) : UacInputDialog.InputCompleteCallback {

    override fun onComplete(dialog: UacInputDialog, inputContent: CharSequence) {
        // Only zero-length input is rejected here. A password made of spaces is passed on to login
        // exactly as typed.
        if (inputContent.isEmpty()) {
            activity.showToast(R.string.uac_password_is_null)
            return
        }
        dialog.dismiss()
        activity.showLoadingDialog(R.string.uac_verify_password_ing)
        activity.launch {
            val result = withContext(Dispatchers.IO) {
                UserPwdLoginManager().login(userName, inputContent.toString(),
                    activity.intent.getBundleExtra("bundle"))
            }
            activity.handleGetAuthCodeResult(result)
        }
    }
}
