/*
 * Runs initSafeCard on the IO dispatcher, then hands its result to handleInitSafeCardResult once
 * execution returns to the caller's context.
 */
package com.ralvalor.uniteauth.presenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CertLoginActivity.runInitSafeCard() {
    val initSafeCardResult = withContext(Dispatchers.IO) {
        initSafeCard()
    }
    handleInitSafeCardResult(initSafeCardResult)
}
