/*
 * Checks that AuthModeUtil reads the user and machine mode strings as comma-separated lists: with
 * 1,2 in each, the card, password, fingerprint and gesture checks all hold.
 */
package com.ralvalor.uniteauth.utils

import com.ralvalor.uniteauth.data.net.model.GetAuthModeResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthModeUtilTest {

    @Test
    fun aCommaListGivesEveryModeInIt() { // AuthMode.UserChip "1,2": card and password both
        val util = AuthModeUtil.getInstance()
        util.saveAuthModeResponse(GetAuthModeResponse().apply { authMode = "1,2"; machineAuthMode = "1,2" })
        assertEquals(listOf(true, true, true, true),
            listOf(util.isCertAuthMode, util.isUserPwdAuthMode, util.isSupportFingerprintLogin, util.isSupportGestureLogin))
    }
}
