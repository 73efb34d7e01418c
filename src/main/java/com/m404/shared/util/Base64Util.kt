/*
 * Converts byte arrays to single-line Base64 text and back with Android's Base64 codec.
 */
package com.m404.shared.util

import android.util.Base64

object Base64Util {
    fun encode(data: ByteArray): String =
        Base64.encodeToString(data, Base64.NO_WRAP)

    fun decode(encoded: String): ByteArray =
        Base64.decode(encoded, Base64.DEFAULT)
}
