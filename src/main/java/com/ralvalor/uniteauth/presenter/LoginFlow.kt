/*
 * Logs in through a new CertLoginManager with the PIN and the activity's bundle on the IO
 * dispatcher, then passes the result to handleLoginResult on the caller's context.
 */
package com.ralvalor.uniteauth.presenter

import com.ralvalor.uniteauth.domain.CertLoginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CertLoginActivity.runLogin(pin: String) {
    val loginResult = withContext(Dispatchers.IO) {
        CertLoginManager().login(applicationContext, pin, bundle)
    }
    handleLoginResult(loginResult)
}
