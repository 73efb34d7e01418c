/*
 * Wraps the uCrop screen so callers can crop an image with a preset. A caller builds an intent
 * with `createIntent`, passing a source image URI and a `CropConfig`. `onCreate` reads both, sets
 * uCrop to write a JPEG into the cache directory, and launches it. `onActivityResult` then relays
 * the outcome and finishes. Success returns `RESULT_OK` with the cropped URI under
 * `EXTRA_RESULT_URI`. Cancellation, a uCrop error, a missing output or any other result all return
 * `RESULT_CANCELED`.
 */
package com.m404.app.crop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import com.m404.app.R
import com.yalantis.ucrop.UCrop
import java.io.File

class CropActivity : ComponentActivity() {

    companion object {
        const val EXTRA_SOURCE_URI = "source_uri"
        const val EXTRA_CROP_CONFIG = "crop_config"
        const val EXTRA_RESULT_URI = "result_uri"

        /**
         * `CropConfig` is an enum, so it is `Serializable` as well as `Parcelable`. The cast picks
         * the `Parcelable` overload of `putExtra`, which matches the `getParcelableExtra` read in
         * `onCreate`.
         */
        fun createIntent(context: Context, sourceUri: Uri, config: CropConfig): Intent {
            return Intent(context, CropActivity::class.java).apply {
                putExtra(EXTRA_SOURCE_URI, sourceUri)
                putExtra(EXTRA_CROP_CONFIG, config as Parcelable)
            }
        }
    }

    /**
     * On API 33 and above this uses the typed `getParcelableExtra`, and the deprecated untyped
     * form below that. It yields null when the extra is absent.
     */
    private val sourceUri: Uri? get() = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(EXTRA_SOURCE_URI, Uri::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra(EXTRA_SOURCE_URI)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation uCrop is already running, and its result arrives in onActivityResult.
        if (savedInstanceState != null) return

        val source = sourceUri
        val config: CropConfig? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(EXTRA_CROP_CONFIG, CropConfig::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra(EXTRA_CROP_CONFIG)

        // Without both extras there is nothing to crop, so the caller gets `RESULT_CANCELED` at
        // once.
        if (source == null || config == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // The millisecond timestamp gives each crop its own cache file, named
        // `cropped_<millis>.jpg`.
        val destinationUri = Uri.fromFile(
            File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        )

        val options = UCrop.Options().apply {
            setCompressionQuality(85)
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            // This caps the output size. For example, `ShopBanner` limits results to 1200 by 300
            // pixels.
            withMaxResultSize(config.maxOutputWidth, config.maxOutputHeight)
            setToolbarColor(getColor(R.color.crop_toolbar_color))
            setStatusBarColor(getColor(R.color.crop_status_bar_color))
            setActiveWidgetColor(getColor(R.color.crop_accent_color))
            setToolbarWidgetColor(getColor(R.color.crop_toolbar_widget_color))
            // Fixed-ratio presets hide the bottom controls and turn off freestyle cropping.
            // `ConversationBackground`, with `isRatioFixed` false, keeps both.
            setHideBottomControls(config.isRatioFixed)
            setShowCropFrame(true)
            setShowCropGrid(true)
            setFreeStyleCropEnabled(!config.isRatioFixed)
            setToolbarTitle(getString(config.titleResId))
        }

        val uCrop = UCrop.of(source, destinationUri)
            .withOptions(options)

        // Both ratio parts must be positive, so `ConversationBackground`'s 0f by 0f never reaches
        // `withAspectRatio`.
        if (config.isRatioFixed && config.aspectRatioX > 0 && config.aspectRatioY > 0) {
            uCrop.withAspectRatio(config.aspectRatioX, config.aspectRatioY)
        }

        uCrop.start(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancellation is checked before the request code, so it ends the activity whatever code
        // arrives.
        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // `getOutput` reads the destination URI that uCrop placed in the returned intent.
            val croppedUri = UCrop.getOutput(data!!)
            if (croppedUri != null) {
                val resultIntent = Intent().apply {
                    putExtra(EXTRA_RESULT_URI, croppedUri)
                }
                setResult(RESULT_OK, resultIntent)
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
            return
        }

        // A uCrop error is reported to the caller as a plain cancellation, and no error detail is
        // passed on.
        if (resultCode == UCrop.RESULT_ERROR) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // Any other request or result code also ends as a cancellation.
        setResult(RESULT_CANCELED)
        finish()
    }
}
