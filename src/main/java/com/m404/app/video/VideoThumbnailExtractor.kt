package com.m404.app.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream

/** The first frame of a video, as a JPEG to send beside it (null when the platform reads no frame). */
object VideoThumbnailExtractor {

    class Thumbnail(val jpegBytes: ByteArray, val width: Int, val height: Int)

    fun extract(context: Context, uri: Uri): Thumbnail? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            val out = ByteArrayOutputStream()
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Thumbnail(out.toByteArray(), frame.width, frame.height)
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }
}
