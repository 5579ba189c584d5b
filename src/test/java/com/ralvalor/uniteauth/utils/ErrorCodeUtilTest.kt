/*
 * Checks that ErrorCodeUtil turns codes into messages from the string resources: general codes
 * through getErrorMsg, and the PIN code last set with setPinErrorCode through getPinErrorMsg,
 * while the IDP's own message is returned for its code.
 */
package com.ralvalor.uniteauth.utils

import com.ralvalor.uniteauth.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorCodeUtilTest {

    @Test
    fun messagesComeFromTheStringResources() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.uac_net_error), ErrorCodeUtil.getErrorMsg(-10))
        ErrorCodeUtil.setPinErrorCode(2) // a wrong PIN, 2 tries left
        assertEquals(app.getString(R.string.uac_security_password_error_left, "2"), ErrorCodeUtil.getPinErrorMsg())
    }

    @Test
    fun lockedCardUnknownCardCodeAndTheIdpsOwnMessage() {
        val app = RuntimeEnvironment.getApplication()
        ErrorCodeUtil.setPinErrorCode(-10) // the card's code once no tries are left
        assertEquals(app.getString(R.string.uac_pin_lock), ErrorCodeUtil.getPinErrorMsg())
        ErrorCodeUtil.setPinErrorCode(-99)
        // An unknown PIN code is shown as its number inside the general PIN error message.
        assertEquals(app.getString(R.string.uac_verify_pin_error, -99), ErrorCodeUtil.getPinErrorMsg())
        ErrorCodeUtil.setIdpErrorMsg("idp down")
        // For 16914 the message is the one given to setIdpErrorMsg, not a resource.
        assertEquals("idp down", ErrorCodeUtil.getErrorMsg(16914))
    }
}
