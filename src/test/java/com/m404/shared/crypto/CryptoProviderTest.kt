/*
 * Runs under Robolectric to check that CryptoProvider's ephemeral-key encryption round-trips
 * through base64 and opens only with the recipient's private key and an untouched ciphertext.
 */
package com.m404.shared.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CryptoProviderTest {
    @Test
    fun `an ephemeral message opens with the recipient's key only, and survives base64`() {
        val (recipientPublic, recipientPrivate) = CryptoProvider.generateKeyPair()
        val (ciphertext, nonce, ephemeralPublic) = CryptoProvider.encryptMessageEphemeral("héllo", recipientPublic)
        // The base64 round trip must give back the same bytes, or decryption below would fail.
        val wire = CryptoProvider.fromBase64(CryptoProvider.toBase64(ciphertext))
        assertArrayEquals(ciphertext, wire)
        assertEquals("héllo", CryptoProvider.decryptMessageEphemeral(wire, nonce, ephemeralPublic, recipientPrivate))

        val (_, otherPrivate) = CryptoProvider.generateKeyPair()
        // A different private key yields null rather than an exception.
        assertNull(CryptoProvider.decryptMessageEphemeral(wire, nonce, ephemeralPublic, otherPrivate))
        // Changing a single ciphertext byte must also make decryption return null.
        wire[0] = (wire[0] + 1).toByte()
        assertNull(CryptoProvider.decryptMessageEphemeral(wire, nonce, ephemeralPublic, recipientPrivate))
        // A ciphertext cut shorter than its 16-byte tag does not open either.
        assertNull(CryptoProvider.decryptMessageEphemeral(wire.copyOf(8), nonce, ephemeralPublic, recipientPrivate))
    }
}
