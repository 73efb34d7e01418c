package com.m404.app.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build

import java.io.File

import kotlin.ranges.coerceAtLeast

/**
 * Records audio using MediaRecorder in OGG/Opus when the platform supports it.
 * Older Android releases fall back to MP4/AAC because MediaRecorder cannot
 * produce OGG/Opus before API 29.
 */
class AudioRecorderManager(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTimeMs: Long = 0
    private var isActive = false

    /** Whether native OGG/Opus recording is available on this device. */
    val isOggSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** The recorded MIME type matching the outputFormat used by this manager. */
    fun getRecordingMimeType(): String {
        return if (isOggSupported) "audio/ogg" else "audio/mp4"
    }

    /** File extension matching the recording format. */
    fun getRecordingExtension(): String {
        return if (isOggSupported) "ogg" else "m4a"
    }

    /** Start recording. Throws if permission is missing or recorder fails. */
    fun start() {
        if (isActive) return

        val dir = File(context.cacheDir, "media_capture")
        dir.mkdirs() // Ensure cacheDir/media_capture exists for MediaRecorder
        // The millisecond timestamp gives each recording its own file name.
        outputFile = File(dir, "voice_${System.currentTimeMillis()}.${getRecordingExtension()}")

        // The Context constructor exists only from API 31, so earlier releases need the deprecated
        // no-arg one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            recorder.apply {
                // MediaRecorder requires this order: source, format, encoder, file, prepare, start;
                // reordering throws IllegalStateException.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                if (isOggSupported) {
                    setOutputFormat(MediaRecorder.OutputFormat.OGG)
                    setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                } else {
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                }
                setAudioEncodingBitRate(64_000)
                setAudioSamplingRate(48_000)
                setOutputFile(outputFile!!.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            recorder.release()
            throw e
        }

        // Fields are assigned only after start succeeds, so a throwing prepare or start leaves
        // isActive false.
        this.recorder = recorder
        startTimeMs = System.currentTimeMillis()
        isActive = true
    }

    /** Stop recording and return the audio bytes + duration. Null if nothing was recorded. */
    fun stop(): RecordingResult? {
        if (!isActive) return null
        val recorder = this.recorder ?: return null
        val file = this.outputFile ?: return null

        var stopped = true
        try {
            // Swallowing the exception lets release below run even when stop fails.
            recorder.stop()
        } catch (_: RuntimeException) {
            // stop() throws if no valid data was written
            stopped = false
        }
        recorder.release()
        this.recorder = null
        isActive = false
        if (!stopped) {
            file.delete()
            this.outputFile = null
            return null
        }

        // Integer division truncates: 1,999 ms gives 1 s, and anything under 1,000 ms gives 0,
        // which is raised to 1 below.
        val durationSec = ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()
        val bytes = if (file.exists()) file.readBytes() else return null
        // The file is removed once read, so a completed recording leaves no file in the cache.
        file.delete()
        this.outputFile = null

        return RecordingResult(
            audioBytes = bytes,
            durationSeconds = durationSec.coerceAtLeast(1),
            mimeType = getRecordingMimeType(),
        )
    }

    /** Stop and discard recording. */
    fun cancel() {
        if (!isActive) return
        try {
            recorder?.stop()
        } catch (_: RuntimeException) {
            // Safe to ignore
        }
        recorder?.release()
        recorder = null
        isActive = false
        outputFile?.delete()
        outputFile = null
    }

    fun release() {
        cancel()
    }
}
