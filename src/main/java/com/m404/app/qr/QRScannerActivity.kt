package com.m404.app.qr

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.m404.app.R

/**
 * QR scan screen, launched for a result: a scanned code comes back as the "qr_result" extra with
 * RESULT_OK. No camera pipeline is bundled, so it shows the scan hint and Back closes it as
 * RESULT_CANCELED, which the caller treats as a cancelled scan.
 */
class QRScannerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.qr_scan_title)
        setContentView(TextView(this).apply {
            text = getString(R.string.qr_scan_hint)
            gravity = Gravity.CENTER
        })
        setResult(RESULT_CANCELED)
    }
}
