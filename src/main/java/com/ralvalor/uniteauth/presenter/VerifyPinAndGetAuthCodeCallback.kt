/*
 * Handles the PIN typed into the settings page's input dialog. Blank or whitespace-only input only
 * shows a toast and leaves the dialog open. Otherwise the dialog closes and a loading dialog
 * appears. A certificate login then runs on the IO dispatcher with the untrimmed PIN and the
 * intent's "bundle" extra, and the activity handles its result.
 */
package com.ralvalor.uniteauth.presenter

import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.domain.CertLoginManager
import com.ralvalor.uniteauth.view.UacInputDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 输入PIN码后重新登录获取授权码，结果交给设置页面
 */
class VerifyPinAndGetAuthCodeCallback(
    private val activity: UacSettingActivity
) : UacInputDialog.InputCompleteCallback {

    override fun onComplete(dialog: UacInputDialog, inputContent: CharSequence) {
        if (inputContent.toString().trim().isEmpty()) {
            activity.showToast(R.string.uac_pin_input_null)
            return
        }
        dialog.dismiss()
        activity.showLoadingDialog(R.string.uac_verify_pin_ing)
        // The coroutine runs on the activity's own scope. withContext switches back to that
        // scope's context before handleGetAuthCodeResult runs, so only the login call itself runs
        // on IO.
        activity.launch {
            val result = withContext(Dispatchers.IO) {
                CertLoginManager().login(activity.applicationContext, inputContent.toString(),
                    activity.intent.getBundleExtra("bundle"))
            }
            activity.handleGetAuthCodeResult(result)
        }
    }
}
