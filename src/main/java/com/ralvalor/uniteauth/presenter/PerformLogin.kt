/*
 * Runs a username/password login on the IO dispatcher, then turns the result code into UI actions
 * on the activity. The loading dialog is hidden and the code is passed to CallbackAppUtil before
 * any branch. Zero means success; password and authorize-ID errors may switch to password login;
 * any other code shows an error dialog.
 */
package com.ralvalor.uniteauth.presenter

import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.bean.LoginMode
import com.ralvalor.uniteauth.domain.UserPwdLoginManager
import com.ralvalor.uniteauth.utils.CallbackAppUtil
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import com.ralvalor.uniteauth.utils.UserInfoUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserPwdLoginActivity.performLogin(userName: String, password: String) {

    val code = withContext(Dispatchers.IO) {
        UserPwdLoginManager().login(userName, password, bundle)
    }
    hideLoadingDialog()
    CallbackAppUtil.getInstance().setErrorCode(code)

    // 0 means the login succeeded
    if (code == 0) {
        handleLoginSuccess()
    } else {
        if (ErrorCodeUtil.isPasswordError(code)) {
            // In password mode a wrong password only shows the error. In any other mode the saved
            // password is cleared and the screen switches to password login.
            if (currentLoginMode == LoginMode.UserPwd) {
                showErrorDialog(code)
            } else {
                showUacDialog(R.string.uac_password_modifyed)
                UserInfoUtil.getInstance().setPassword("")
                changeLoginMode(LoginMode.UserPwd)
            }

        } else if (ErrorCodeUtil.isAuthorizeIdInvalid(code)) {
            showUacDialog(R.string.uac_authorize_id_invalid_pwd)
            UserInfoUtil.getInstance().deleteAuthorizeId()
            changeLoginMode(LoginMode.UserPwd)
        } else {
            showErrorDialog(code)
        }
    }
}
