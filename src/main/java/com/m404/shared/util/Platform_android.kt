/*
 * Supplies Android implementations of wall-clock time, UTF-8 URL form encoding and SHA-256 hashing
 * using standard JVM classes.
 */
package com.m404.shared.util

fun currentTimeMillis(): Long = System.currentTimeMillis()
fun urlEncode(value: String): String =
    java.net.URLEncoder.encode(value, "UTF-8")

fun sha256(input: ByteArray): ByteArray {
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    return digest.digest(input)
}
