package com.m404.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.SurfaceView
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.m404.app.qr.QRScannerActivity
import com.m404.stubs.CameraStandIn
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A QR code of [text], drawn by zxing. */
fun qrCode(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
    val pixels = IntArray(400 * 400) { if (matrix[it % 400, it / 400]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888)
}

/**
 * Starts the QR scanner with [intent] while the camera (CameraStandIn) sees [picture], makes its preview surface as
 * the window would, and lets a second of frames through.
 */
fun openScanner(intent: Intent, picture: Bitmap): QRScannerActivity {
    CameraStandIn.picture = picture
    val scanner = Robolectric.buildActivity(QRScannerActivity::class.java, intent).setup().get()
    val holder = shadowOf(scanner.findViewById<SurfaceView>(R.id.previewView)!!).fakeSurfaceHolder
    holder.callbacks.forEach { it.surfaceCreated(holder) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    return scanner
}

/** Runs the QR scanner that the app started, its camera seeing [picture], and hands its result back to the app. */
fun scan(scenario: ActivityScenario<MainActivity>, picture: Bitmap) {
    lateinit var activity: Activity
    scenario.onActivity { activity = it }
    val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .first { it.intent.component?.className == QRScannerActivity::class.java.name }
    val scanner = openScanner(started.intent, picture)
    if (!scanner.isFinishing) throw AssertionError("the scanner read no code")
    shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
}
