package com.m404.stubs

import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/**
 * Stand-in for the device's camera (a device part that the JVM host lacks): Robolectric's own
 * android.hardware.Camera shadow opens and previews but sees nothing; with this one, a previewing
 * camera hands its preview callback a frame of [picture] at its preview frame rate, on the thread
 * that opened it, in its preview size and format (NV21), the picture fitted in its middle.
 * A test takes it with @Config(shadows = [CameraStandIn::class]).
 */
@Suppress("DEPRECATION")
@Implements(Camera::class)
class CameraStandIn : ShadowCamera() {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    @Implementation
    override fun startPreview() {
        if (isPreviewing) return
        super.startPreview()
        handler.post(::frame)
    }

    private fun frame() {
        if (!isPreviewing || isReleased) return
        val parameters = getParameters()
        invokePreviewCallback(nv21(parameters.previewSize.width, parameters.previewSize.height))
        handler.postDelayed(::frame, 1000L / parameters.previewFrameRate)
    }

    private fun nv21(width: Int, height: Int): ByteArray {
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 0 else -128 } // dark, chroma neutral
        val shown = picture ?: return frame
        val pixels = IntArray(shown.width * shown.height).also { shown.getPixels(it, 0, shown.width, 0, 0, shown.width, shown.height) }
        val scale = minOf(width.toFloat() / shown.width, height.toFloat() / shown.height)
        val left = ((width - shown.width * scale) / 2).toInt()
        val top = ((height - shown.height * scale) / 2).toInt()
        for (y in 0 until (shown.height * scale).toInt()) for (x in 0 until (shown.width * scale).toInt()) {
            val p = pixels[(y / scale).toInt() * shown.width + (x / scale).toInt()]
            frame[(top + y) * width + left + x] = (((p shr 16 and 255) * 77 + (p shr 8 and 255) * 150 + (p and 255) * 29) shr 8).toByte()
        }
        return frame
    }

    companion object {
        /** What the camera sees; null: darkness. */
        @Volatile var picture: Bitmap? = null
    }
}
