/*
 * Reads the source's duration, size and bit rate with the platform retriever, then transcodes into
 * a temporary MP4 in the cache directory, loads it into memory and deletes it. The transcode runs
 * a pipeline from extractor to decoder to encoder to muxer. Its inner drainEncoder adds the muxer
 * tracks and starts the muxer on the encoder's format change, then writes each encoded frame.
 * Audio samples are copied only after the video stream ends, by re-reading the same extractor.
 * When both codecs expose images, copyPlanes moves the pixels between them; progress is capped at
 * 99 until compress reports 100.
 */
package com.m404.app.video

import android.content.Context
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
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
 * Prepares a picked or recorded video for sending: its video track is decoded and encoded again as
 * H.264 of the same size at [TARGET_BIT_RATE] (or at the source's own rate when that is lower), and
 * its first audio track is copied as it is into a fresh MP4. Duration and size are read by the
 * platform's retriever. Progress goes from 0 to 100 as the frames are encoded.
 */
object VideoCompressor {

    private const val TARGET_BIT_RATE = 1_500_000
    /**
     * Wait for each dequeue call in microseconds (10 ms). A timed-out call returns a negative
     * index, and the loops around it try again.
     */
    private const val TIMEOUT_US = 10_000L

    /**
     * The whole MP4 sits in bytes. Width and height come from retriever metadata rather than from
     * the encoder, and are 0 when that metadata is missing.
     */
    class CompressedVideo(
        val bytes: ByteArray,
        val durationSeconds: Int,
        val width: Int,
        val height: Int,
        val mimeType: String,
    )

    /**
     * Runs on the IO dispatcher, so onProgress is called off the main thread. Any exception, such
     * as a missing video track or a codec error, comes back as a failed Result.
     */
    suspend fun compress(context: Context, uri: Uri, onProgress: (Int) -> Unit): Result<CompressedVideo> = withContext(Dispatchers.IO) {
        runCatching {
            val retriever = MediaMetadataRetriever()
            val meta = try {
                retriever.setDataSource(context, uri)
                // The order is fixed as duration in ms, width, height, bit rate; meta is indexed
                // by position below. A missing or non-numeric value becomes 0.
                listOf(
                    MediaMetadataRetriever.METADATA_KEY_DURATION,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                    MediaMetadataRetriever.METADATA_KEY_BITRATE,
                ).map { retriever.extractMetadata(it)?.toLongOrNull() ?: 0L }
            } finally {
                // The retriever is released before transcoding starts, even when setDataSource
                // throws.
                retriever.release()
            }
            // A source reporting 800_000 keeps 800_000, one reporting 4_000_000 gets 1_500_000,
            // and an unknown rate (0) also gets 1_500_000 because the range starts at 1.
            val bitRate = if (meta[3] in 1 until TARGET_BIT_RATE) meta[3].toInt() else TARGET_BIT_RATE
            val out = File.createTempFile("video_", ".mp4", context.cacheDir)
            try {
                // Milliseconds are turned into microseconds to match presentation times; a zero
                // duration turns off intermediate progress.
                transcode(context, uri, out, meta[0] * 1000, bitRate, onProgress)
                onProgress(100)
                // Seconds are rounded up, so 1001 ms gives 2 and 0 ms gives 0.
                CompressedVideo(out.readBytes(), ((meta[0] + 999) / 1000).toInt(), meta[1].toInt(), meta[2].toInt(), "video/mp4")
            } finally {
                // Deleted whether transcode succeeds or throws; on success the bytes were already
                // read into memory.
                out.delete()
            }
        }
    }

    /**
     * Transcodes only the first video track and copies only the first audio track. The muxer
     * cannot take samples until drainEncoder has seen the encoder's output format.
     */
    private fun transcode(context: Context, uri: Uri, out: File, durationUs: Long, bitRate: Int, onProgress: (Int) -> Unit) {
        val extractor = MediaExtractor()
        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val codecs = mutableListOf<MediaCodec>()
        try {
            extractor.setDataSource(context, uri, null)
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            val mimes = formats.map { it.getString(MediaFormat.KEY_MIME).orEmpty() }
            // require throws when no track is video, which fails compress.
            val video = mimes.indexOfFirst { it.startsWith("video/") }
            require(video >= 0) { "No video track" }
            // -1 when there is no audio track; every audio step below is skipped in that case.
            val audio = mimes.indexOfFirst { it.startsWith("audio/") }
            val source = formats[video]
            // Rotation travels as a container hint and the pixels are not rotated; MediaMuxer
            // accepts the hint only before start.
            if (source.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(source.getInteger(MediaFormat.KEY_ROTATION))
            // Width and height match the source, while frame rate 30 and a key frame every 2 s are
            // fixed whatever the source uses.
            val target = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                source.getInteger(MediaFormat.KEY_WIDTH), source.getInteger(MediaFormat.KEY_HEIGHT)).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            }
            // Asks the decoder for flexible YUV so its output images have the three-plane layout
            // that copyPlanes expects.
            source.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            // Each codec joins the list as soon as it is created, so finally releases the ones
            // that exist even if a later step throws.
            val decoder = MediaCodec.createDecoderByType(mimes[video]).also { codecs += it }
            decoder.configure(source, null, null, 0)
            decoder.start()
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { codecs += it }
            encoder.configure(target, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            // Only the video track is selected, so readSampleData in the decode loop yields video
            // samples only.
            extractor.selectTrack(video)

            var videoTrack = -1
            var audioTrack = -1
            val info = MediaCodec.BufferInfo()
            // Hands the encoded frames to the muxer, which starts once the encoder tells its format; true at the end of the stream.
            fun drainEncoder(): Boolean {
                while (true) {
                    val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return false
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Arrives once, before the first encoded buffer. Both tracks must be added
                        // before muxer.start, and audio uses the source format unchanged.
                        videoTrack = muxer.addTrack(encoder.outputFormat)
                        if (audio >= 0) audioTrack = muxer.addTrack(formats[audio])
                        muxer.start()
                    }
                    // Other negative indices, such as the format change just handled, loop to
                    // dequeue again.
                    if (index < 0) continue
                    // Codec-config buffers are skipped because that data already reaches the muxer
                    // through the output format.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(index)!!, info)
                        // With durationUs 10_000_000 and a frame at 4_500_000, progress is 45;
                        // values are held to 0..99.
                        if (durationUs > 0) onProgress((info.presentationTimeUs * 100 / durationUs).toInt().coerceIn(0, 99))
                    }
                    encoder.releaseOutputBuffer(index, false)
                    // True only for the buffer carrying end of stream, which the decode loop
                    // passes on from the decoder.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                }
            }

            // The source's samples go into the decoder; each decoded frame goes into the encoder.
            val frame = MediaCodec.BufferInfo()
            var inputDone = false
            do {
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged end of stream is queued, and the trailing sampleTime of -1 is
                        // raised to 0.
                        inputDone = size < 0
                        decoder.queueInputBuffer(index, 0, size.coerceAtLeast(0), extractor.sampleTime.coerceAtLeast(0),
                            if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        extractor.advance()
                    }
                }
                val decoded = decoder.dequeueOutputBuffer(frame, TIMEOUT_US)
                if (decoded >= 0) {
                    // When the encoder has no free input buffer, its output is drained to free
                    // one, and this repeats until one is available.
                    var input = encoder.dequeueInputBuffer(TIMEOUT_US)
                    while (input < 0) {
                        drainEncoder()
                        input = encoder.dequeueInputBuffer(TIMEOUT_US)
                    }
                    val capacity = encoder.getInputBuffer(input)!!.capacity()
                    // A codec that hands out no image for its buffer gets the decoded bytes as they are.
                    val from = decoder.getOutputImage(decoded)
                    val to = encoder.getInputImage(input)
                    val size = when {
                        // An empty decoder output, such as the end-of-stream buffer, is queued as
                        // zero bytes and carries only the flag.
                        frame.size == 0 -> 0
                        // Planes are written by absolute index, so the full input capacity is
                        // declared as the size.
                        from != null && to != null -> capacity.also { copyPlanes(from, to) }
                        else -> frame.size.also { encoder.getInputBuffer(input)!!.put(decoder.getOutputBuffer(decoded)!!) }
                    }
                    // Only the end-of-stream flag is passed on; other decoder flags are dropped.
                    encoder.queueInputBuffer(input, 0, size, frame.presentationTimeUs, frame.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    decoder.releaseOutputBuffer(decoded, false)
                }
            } while (!drainEncoder())

            // Audio is copied after the video finishes; seeking to 0 rewinds the extractor that
            // the video pass read to the end.
            if (audio >= 0) {
                extractor.unselectTrack(video)
                extractor.selectTrack(audio)
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                // One sample at a time is read into this reused 1 MiB buffer.
                val buffer = ByteBuffer.allocate(1 shl 20)
                while (true) {
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    // info is reused from the video path. A sync sample is marked as a key frame
                    // for the muxer.
                    info.set(0, size, extractor.sampleTime, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(audioTrack, buffer, info)
                    extractor.advance()
                }
            }
            // stop finishes the MP4 and must come before release.
            muxer.stop()
        } finally {
            codecs.forEach { it.release() }
            muxer.release()
            extractor.release()
        }
    }

    // Copies a YUV 4:2:0 frame plane by plane, following each side's row and pixel strides.
    private fun copyPlanes(from: Image, to: Image) {
        val width = minOf(from.width, to.width)
        val height = minOf(from.height, to.height)
        for (p in 0 until 3) {
            val src = from.planes[p]
            val dst = to.planes[p]
            // Chroma planes are half size, rounded up, so a width of 1281 gives 641 columns.
            // Absolute get and put leave the buffer positions unchanged.
            val w = if (p == 0) width else (width + 1) / 2
            val h = if (p == 0) height else (height + 1) / 2
            for (y in 0 until h) for (x in 0 until w) {
                dst.buffer.put(y * dst.rowStride + x * dst.pixelStride, src.buffer.get(y * src.rowStride + x * src.pixelStride))
            }
        }
    }
}
