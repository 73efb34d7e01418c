package com.m404.shared.util

actual fun currentTimeMillis(): Long = System.currentTimeMillis()
actual fun urlEncode(value: String): String =
    java.net.URLEncoder.encode(value, "UTF-8")

actual fun sha256(input: ByteArray): ByteArray {
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    return digest.digest(input)
}
