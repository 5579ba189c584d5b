/*
 * Waits for app initialisation, fetches the auth mode off the main thread, then either continues
 * to the calling-app check or records the error and closes the activity.
 */
package com.ralvalor.uniteauth.presenter

import com.ralvalor.uniteauth.ApplicationContext
import com.ralvalor.uniteauth.data.net.model.GetAuthModeRequest
import com.ralvalor.uniteauth.domain.GetAuthModeManager
import com.ralvalor.uniteauth.utils.CallbackAppUtil
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取授权模式
 */
internal suspend fun UacInitActivity.getAuthModeRoutine(
    getAuthModeRequest: GetAuthModeRequest
) {
    // The request starts only after initAppJob completes.
    ApplicationContext.initAppJob.join()

    // Zero means success; any other value is an error code.
    val result = withContext(Dispatchers.IO) {
        GetAuthModeManager().getSchemeAuthMode(getAuthModeRequest)
    }
    hideLoadingDialog()

    if (result == 0) {
        // 请求成功
        checkCallingAppInfo()
    } else {
        CallbackAppUtil.getInstance().setErrorCode(result)

        // Only invalid-scope and unsupported-response-type server codes close without a toast.
        if (ErrorCodeUtil.isServerErrCode(result)) {
            // 这两个错误码不提示，直接退出
            if (ErrorCodeUtil.isInvalidScope(result) ||
                ErrorCodeUtil.isUnsupportedResponseType(result)) {
            } else {
                showErrorToast(result)
            }
        } else {
            showErrorToast(result)
        }
        // Every non-zero result ends the activity after the code is recorded.
        finish()
    }
}
