/*
 * Checks, under Robolectric and against the virtual cards of the stubs, that SafeCardUtil's
 * singleton picks the chip card over the Bluetooth key, counts PIN tries and trims the SN, and
 * that it switches cards when the chip is removed and inserted again.
 */
package com.ralvalor.uniteauth.utils

import com.ralvalor.multichip.jniapi.VirtualCards
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeCardUtilTest {
    private val chip = "C3A1000000000001" // type 1; stubs/lib/stubs/cards.json lists a Bluetooth key (type 4) first

    /**
     * Card state lives in static fields shared by all tests, so each test starts and ends with
     * every card inserted and its PIN and tries back to the file's values.
     */
    @Before
    @After
    fun resetCards() = VirtualCards.reset()

    @Test
    fun picksTheChipVerifiesItsPinAndReadsTheSn() {
        val util = SafeCardUtil.getInstance()
        assertEquals(chip, util.cardId)
        assertEquals(2, util.verifyPin("000000")) // tries left
        assertTrue(util.isLastVerifyPinFailed)
        assertEquals(0, util.verifyPin("123456"))
        assertFalse(util.isLastVerifyPinFailed)
        assertEquals("12AB34CD56EF78", util.sn) // the card gives 0012AB34CD56EF78
    }

    @Test
    fun removingTheChipFallsBackToTheKeyUntilItIsBack() {
        val util = SafeCardUtil.getInstance()
        assertEquals(chip, util.cardId)
        VirtualCards.remove(chip) // the listener SafeCardUtil registered chooses again
        assertEquals("B7E2000000000004", util.cardId)
        VirtualCards.insert(chip) // and chooses the chip again
        assertEquals(chip, util.cardId)
    }
}
