/*
 * Performs certificate login for the gesture login activity, then passes the result back to that
 * activity.
 */
package com.ralvalor.uniteauth.presenter

import com.ralvalor.uniteauth.domain.CertLoginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 进行证书登录
 */
internal class GestureCertLogin(private val activity: GestureLoginActivity) {

    suspend operator fun invoke() {
        // Login runs on the IO dispatcher, and handleLoginResult runs on the caller's dispatcher
        // once it returns.
        val result = withContext(Dispatchers.IO) {
            CertLoginManager().login(activity.applicationContext, "", activity.bundle)
        }
        activity.handleLoginResult(result)
    }
}
