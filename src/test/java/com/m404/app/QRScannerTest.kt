/*
 * Checks that the QR scanner, fed camera frames by CameraStandIn, stays open with no result while
 * the frames hold no code. When a code appears later, the scanner must return its text in the
 * qr_result extra.
 */
package com.m404.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.CameraStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStandIn::class])
class QRScannerTest {
    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Test
    fun `frames with no QR code leave the scanner open with no result`() {
        // A 400 by 400 all-white frame with nothing to decode.
        val blank = Bitmap.createBitmap(IntArray(400 * 400) { Color.WHITE }, 400, 400, Bitmap.Config.ARGB_8888)
        val scanner = openScanner(Intent(), blank)
        // No result has been set, so the default canceled code still stands.
        assertFalse(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        assertNull(shadowOf(scanner).resultIntent)
        // The camera still runs: the next code it sees is read.
        CameraStandIn.picture = qrCode("seen later")
        // 100 ms of main-looper time lets the camera hand the next frame to the scanner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("seen later", shadowOf(scanner).resultIntent.getStringExtra("qr_result"))
    }
}
