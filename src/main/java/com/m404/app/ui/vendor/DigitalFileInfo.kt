/*
 * Metadata for a digital file: name, size and MIME type, with no URI or contents.
 */
package com.m404.app.ui.vendor

data class DigitalFileInfo(
    val fileName: String,
    val fileSize: Long,
    val mimeType: String
)
