/*
 * Exercises PinManager directly in one ordered test, where each step relies on the failure counter
 * left by the one before. It covers setup checks, the countdown of attempts left, duress entries
 * kept out of the count, the reset on success, credential decryption with the PIN, and the wipe
 * once enough failures pile up.
 */
package com.m404.app

import com.m404.app.security.PinManager.ValidationResult
import com.m404.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PIN's rules, through the app's PinManager (a class of its own: it starts no Tor). */
@RunWith(RobolectricTestRunner::class)
class PinManagerTest {
    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    private val pinManager get() = MarketplaceApp.instance.pinManager

    @Test
    fun `PIN rules - six digits, a duress code apart from the PIN, failures counted down and reset, the duress code not counted`() {
        // Five digits, then a letter, then a duress code equal to the PIN are each refused, and
        // none of them leaves a PIN on.
        assertFalse(pinManager.setupPin("12345", null, "rita", "pw"))
        assertFalse(pinManager.setupPin("12a456", null, "rita", "pw"))
        assertFalse(pinManager.setupPin("123456", "123456", "rita", "pw"))
        assertFalse(pinManager.isPinEnabled())
        assertTrue(pinManager.setupPin("123456", "999999", "rita", "pw"))
        // Failed carries the attempts left: the first failure leaves 4, the second 3.
        assertEquals(ValidationResult.Failed(4), pinManager.validatePin("000000"))
        assertEquals(ValidationResult.Failed(3), pinManager.validatePin("000000"))
        // The duress code is not counted as a failure, so the count is still 2 afterwards.
        assertEquals(ValidationResult.DuressTriggered, pinManager.validatePin("999999"))
        assertEquals(2, pinManager.getFailedAttempts())
        assertEquals(ValidationResult.Success, pinManager.validatePin("123456"))
        assertEquals(0, pinManager.getFailedAttempts())
        assertEquals("rita" to "pw", pinManager.decryptCredentials("123456"))
        assertNull(pinManager.decryptCredentials("000000"))
        // The duress code cannot be changed to the PIN, nor the PIN disabled with the duress code.
        assertFalse(pinManager.changeDuressCode("123456", "999999", "123456"))
        assertFalse(pinManager.disablePin("999999"))
        // After the reset to zero, four more wrong PINs precede this one, which must be answered
        // with WipeRequired.
        repeat(4) { pinManager.validatePin("000000") }
        assertEquals(ValidationResult.WipeRequired, pinManager.validatePin("000000"))
    }
}
