/*
 * Checks the PIN typed into the settings page's dialog against the security card to confirm local
 * identity. Blank input gets a toast and keeps the dialog open. Otherwise the dialog closes and a
 * loading dialog shows while the card check runs on the IO dispatcher. The loading dialog is
 * hidden before either the success handler or an error dialog is shown.
 */
package com.ralvalor.uniteauth.presenter

import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import com.ralvalor.uniteauth.utils.SafeCardUtil
import com.ralvalor.uniteauth.view.UacInputDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 在安全卡上校验PIN码（验证本地身份）
 */
class VerifyPinCallback(
    private val activity: UacSettingActivity
) : UacInputDialog.InputCompleteCallback {

    override fun onComplete(dialog: UacInputDialog, inputContent: CharSequence) {
        if (inputContent.toString().trim().isEmpty()) {
            activity.showToast(R.string.uac_pin_input_null)
            return
        }
        dialog.dismiss()
        activity.showLoadingDialog(R.string.uac_verify_pin_ing)
        activity.launch {
            val result = withContext(Dispatchers.IO) {
                SafeCardUtil.getInstance().verifyPin(inputContent.toString())
            }
            activity.hideLoadingDialog()
            // A result of 0 counts as a passed check. Any other code is stored in ErrorCodeUtil
            // first, because getPinErrorMsg builds the message shown from that stored code.
            if (result == 0) {
                activity.handleVerifyLocalIdentitySuccess()
            } else {
                ErrorCodeUtil.setPinErrorCode(result)
                activity.showUacDialog(ErrorCodeUtil.getPinErrorMsg())
            }
        }
    }
}
