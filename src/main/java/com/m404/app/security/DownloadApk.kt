/*
 * Downloads the update APK into apkFile over a connection opened through
 * NetworkUtils.createSocksProxy(), resuming from existingBytes with an HTTP Range request when
 * part of the file is already on disk. The response status decides the path: 206 appends to the
 * file, 200 rewrites it from zero, and 416 either accepts the file as complete or deletes it.
 * Progress is reported after each buffer is written. Coroutine cancellation is rethrown, and any
 * other failure returns false.
 */
package com.m404.app.security

import android.util.Log
import com.m404.app.util.Constants
import com.m404.app.util.NetworkUtils
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun UpdateManager.downloadApk(
    existingBytes: Long,
    expectedSize: Long,
    apkFile: File,
    onProgress: (bytesDownloaded: Long, totalBytes: Long) -> Unit
): Boolean {
    var connection: HttpURLConnection? = null
    try {
        val proxy = NetworkUtils.createSocksProxy()
        val url = URL(Constants.APK_DOWNLOAD_URL)
        connection = url.openConnection(proxy) as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 90_000
        connection.readTimeout = 300_000
        // Asking for uncompressed bytes keeps the Range offset and Content-Length in the same
        // units as the bytes stored on disk.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (existingBytes > 0L) {
            connection.setRequestProperty("Range", "bytes=$existingBytes-")
            Log.d("UpdateManager", "Resuming download from byte $existingBytes")
        }
        val responseCode = connection.responseCode
        val bytesDownloaded: Long
        val actualTotal: Long
        val appendMode: Boolean
        when (responseCode) {
            HttpURLConnection.HTTP_PARTIAL -> {
                appendMode = true
                bytesDownloaded = existingBytes
                val remainingBytes = connection.contentLengthLong
                // Content-Length here counts only the remaining bytes, so the total adds them to
                // what is already stored. For example, 4,000,000 stored plus 6,000,000 remaining
                // gives 10,000,000; an unknown length (-1) falls back to expectedSize.
                actualTotal = if (remainingBytes > 0L) existingBytes + remainingBytes else expectedSize
            }
            HttpURLConnection.HTTP_OK -> {
                appendMode = false
                // A 200 means the whole file is being sent, either because no Range was sent or
                // because the server ignored it, so the file is truncated and written from byte 0.
                bytesDownloaded = 0L
                val contentLength = connection.contentLengthLong
                actualTotal = if (contentLength > 0L) contentLength else expectedSize
            }
            416 -> {
                Log.w("UpdateManager", "HTTP 416: Range not satisfiable (existing=$existingBytes)")
                // The file counts as finished only when both sizes are known and the stored bytes
                // reach the expected size; otherwise the partial file is deleted and false is
                // returned.
                if (existingBytes > 0L && expectedSize > 0L && existingBytes >= expectedSize) {
                    Log.d("UpdateManager", "File appears complete ($existingBytes >= $expectedSize)")
                    return true
                }
                apkFile.delete()
                return false
            }
            else -> {
                Log.w("UpdateManager", "APK download returned $responseCode")
                return false
            }
        }
        var totalWritten = bytesDownloaded
        FileOutputStream(apkFile, appendMode).use { output ->
            connection.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024) // 64 KB
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    // Checking once per 64 KB chunk lets a cancelled coroutine stop between writes
                    // instead of finishing the whole download.
                    coroutineContext.ensureActive()
                    output.write(buffer, 0, bytesRead)
                    totalWritten += bytesRead
                    onProgress(totalWritten, actualTotal)
                }
            }
        }
        return true
    } catch (e: CancellationException) {
        // Rethrown so that cancellation reaches the caller rather than being turned into false by
        // the general catch below.
        throw e
    } catch (e: Exception) {
        Log.e("UpdateManager", "APK download failed", e)
        return false
    } finally {
        // Runs on every exit, including the early returns inside the when.
        connection?.disconnect()
    }
}
