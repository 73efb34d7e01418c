/*
 * Loads an image from a content Uri and scales it down to maxWidth, keeping its aspect ratio. It
 * then re-encodes the image as JPEG at falling quality until it fits the size budget or reaches
 * the quality floor. Returns null when the stream cannot be opened or decoded.
 */
package com.m404.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.IOException

object ImageCompressor {
    @Throws(IOException::class)
    fun compress(context: Context, uri: Uri, maxWidth: Int, maxSizeKb: Int): ByteArray? {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        val originalBitmap = BitmapFactory.decodeStream(inputStream) ?: run {
            inputStream.close()
            return null
        }
        inputStream.close()

        // 1. Resize if larger than maxWidth (keeps aspect ratio)
        val scaledBitmap = if (originalBitmap.width > maxWidth) {
            // For example, a 4000x3000 image with maxWidth 1000 gives a ratio of 0.25 and a new
            // height of 750.
            val ratio = maxWidth.toFloat() / originalBitmap.width
            val newHeight = (originalBitmap.height * ratio).toInt()
            Bitmap.createScaledBitmap(originalBitmap, maxWidth, newHeight, true).also {
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (it != originalBitmap) originalBitmap.recycle()
            }
        } else {
            originalBitmap
        }

        // 2. Compress iteratively until under maxSizeKb
        var quality = 85
        var result: ByteArray
        // Tries qualities 85, 75, 65, 55, 45, 35 and 25, then stops, so the result can still
        // exceed maxSizeKb.
        do {
            val stream = ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            result = stream.toByteArray()
            quality -= 10
        } while (result.size > maxSizeKb * 1024 && quality > 20)

        if (scaledBitmap != originalBitmap) {
            scaledBitmap.recycle()
        }

        return result
    }
}
