package com.m404.app.video

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares a picked or recorded video for sending: its audio and video tracks are copied into a
 * fresh MP4 (other tracks and the container's extra data are left behind), with its duration and
 * size read by the platform's retriever. Progress goes from 0 to 100 as the samples are copied.
 */
object VideoCompressor {

    class CompressedVideo(
        val bytes: ByteArray,
        val durationSeconds: Int,
        val width: Int,
        val height: Int,
        val mimeType: String,
    )

    suspend fun compress(context: Context, uri: Uri, onProgress: (Int) -> Unit): Result<CompressedVideo> = withContext(Dispatchers.IO) {
        runCatching {
            val retriever = MediaMetadataRetriever()
            val meta = try {
                retriever.setDataSource(context, uri)
                listOf(
                    MediaMetadataRetriever.METADATA_KEY_DURATION,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                ).map { retriever.extractMetadata(it)?.toLongOrNull() ?: 0L }
            } finally {
                retriever.release()
            }
            val out = File.createTempFile("video_", ".mp4", context.cacheDir)
            try {
                remux(context, uri, out, meta[0] * 1000, onProgress)
                onProgress(100)
                CompressedVideo(out.readBytes(), ((meta[0] + 999) / 1000).toInt(), meta[1].toInt(), meta[2].toInt(), "video/mp4")
            } finally {
                out.delete()
            }
        }
    }

    private fun remux(context: Context, uri: Uri, out: File, durationUs: Long, onProgress: (Int) -> Unit) {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(context, uri, null)
            val mux = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            val tracks = mutableMapOf<Int, Int>()
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    extractor.selectTrack(i)
                    tracks[i] = mux.addTrack(format)
                }
            }
            require(tracks.isNotEmpty()) { "No audio or video track" }
            mux.start()
            val buffer = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            while (true) {
                info.size = extractor.readSampleData(buffer, 0)
                if (info.size < 0) break
                info.offset = 0
                info.presentationTimeUs = extractor.sampleTime
                info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                mux.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buffer, info)
                if (durationUs > 0) onProgress((info.presentationTimeUs * 100 / durationUs).toInt().coerceIn(0, 99))
                extractor.advance()
            }
            mux.stop()
        } finally {
            muxer?.release()
            extractor.release()
        }
    }
}
