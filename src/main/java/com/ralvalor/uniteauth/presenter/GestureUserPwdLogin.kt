/*
 * Performs username and password login with the activity's bundle, then passes the result back to
 * the activity.
 */
package com.ralvalor.uniteauth.presenter

import com.ralvalor.uniteauth.domain.UserPwdLoginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程进行用户名密码登录，并交由界面处理结果
 */
internal class GestureUserPwdLogin(private val activity: GestureLoginActivity) {

    suspend operator fun invoke() {
        // The calling coroutine suspends until the login on the IO dispatcher returns its result.
        val result = withContext(Dispatchers.IO) {
            UserPwdLoginManager().login("", "", activity.bundle)
        }
        // Runs only after login completes, back on the invoking coroutine's dispatcher.
        activity.handleLoginResult(result)
    }
}
