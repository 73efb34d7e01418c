/*
 * Holds a picked file's URI, name, size, MIME type and bytes; generated equals compares the byte
 * array by reference.
 */
package com.m404.app.ui.vendor

import android.net.Uri

data class DigitalFileFormItem(
    val uri: Uri,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val data: ByteArray
)
