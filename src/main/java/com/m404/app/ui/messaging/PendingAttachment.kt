package com.m404.app.ui.messaging

/** A picked or captured file staged in the thread's composer until the user sends it. */
data class PendingAttachment(
    val bytes: ByteArray,
    val fileName: String,
    val mediaType: String,
    val mimeType: String,
)
