package com.m404.app.qr

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.m404.app.R

/**
 * QR scan screen, launched for a result: the camera's preview runs in previewView and each preview
 * frame is decoded with zxing; the first code read comes back as the "qr_result" extra with
 * RESULT_OK. Back, or a camera that cannot open, closes it as RESULT_CANCELED, which the caller
 * treats as a cancelled scan.
 */
@Suppress("DEPRECATION") // android.hardware.Camera previews into the layout's SurfaceView
class QRScannerActivity : ComponentActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private lateinit var previewSize: Camera.Size
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.qr_scan_title)
        setContentView(R.layout.activity_qr_scanner)
        findViewById<SurfaceView>(R.id.previewView)!!.holder.addCallback(this)
        setResult(RESULT_CANCELED)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val opened = (try { Camera.open() } catch (e: RuntimeException) { null }) ?: return finish()
        camera = opened
        previewSize = opened.parameters.previewSize
        opened.setPreviewDisplay(holder)
        opened.setPreviewCallback(this)
        opened.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    /** A frame in the preview's format (NV21): its first width x height bytes are the luminance zxing reads. */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val (w, h) = previewSize.width to previewSize.height
        val source = PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)
        val text = try { reader.decode(BinaryBitmap(HybridBinarizer(source))).text } catch (e: ReaderException) { return }
        camera.setPreviewCallback(null)
        setResult(RESULT_OK, Intent().putExtra("qr_result", text))
        finish()
    }
}
