/*
 * Carries a stopped recording's audio bytes, whole-second duration and MIME type.
 */
package com.m404.app.audio

data class RecordingResult(
    val audioBytes: ByteArray,
    val durationSeconds: Int,
    val mimeType: String,
)
