/*
 * Sends media to and fetches media from the server at Constants.MEDIA_URL, using raw
 * HttpURLConnection requests opened through a fixed SOCKS proxy. Uploads first build a complete
 * multipart/form-data body in memory, then write it with optional percentage callbacks and decode
 * the JSON reply into a MediaUploadResponse. Each request copies the WebView cookies for
 * Constants.BASE_URL, and uploads also send the decoded XSRF-TOKEN cookie as a header. Every
 * public method runs on Dispatchers.IO and returns a Result instead of throwing, with HTTP errors
 * mapped through ApiException.fromHttpError.
 */
package com.m404.app.data.api

import android.webkit.CookieManager
import com.m404.app.MarketplaceApp
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException
import com.m404.shared.model.MediaUploadResponse
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class MediaApi(private val http: TorAwareHttpClient) {

    companion object {
        /**
         * Counts total attempts, not extra ones: with 2, an upload is tried once and retried at
         * most once.
         */
        private const val MAX_RETRIES = 2
    }

    /**
     * Lets responses carry fields that MediaUploadResponse does not declare without failing the
     * decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Every connection here is opened with this proxy explicitly, so system proxy settings do not
     * apply to these requests.
     */
    private val proxy = Proxy(
        Proxy.Type.SOCKS,
        InetSocketAddress("127.0.0.1", 9050)
    )

    suspend fun upload(
        fileBytes: ByteArray,
        fileName: String,
        mediaType: String,
        encryptionMode: String,
        mimeType: String = "application/octet-stream",
        metadata: String? = null,
        durationSeconds: Int? = null,
        width: Int? = null,
        height: Int? = null,
        thumbnailBytes: ByteArray? = null,
        onProgress: ((Int) -> Unit)? = null
    ): Result<MediaUploadResponse> = withContext(Dispatchers.IO) {
        // The boundary is unique per call and must match both the Content-Type header and the
        // separators inside the body, so both take it from this one value.
        val boundary = "----MarketplaceUpload${System.currentTimeMillis()}"
        // The body is built once, before the loop, and the same bytes are rewritten on each
        // attempt.
        val body = buildUploadBody(boundary, fileBytes, fileName, mediaType, encryptionMode, mimeType, metadata, durationSeconds, width, height, thumbnailBytes)

        repeat(MAX_RETRIES) { attempt ->
            var connection: HttpURLConnection? = null
            try {
            // A fresh connection is opened on every attempt, because a connection whose body has
            // been written or has failed cannot be sent again.
            connection = URL("${Constants.MEDIA_URL}/upload").openConnection(proxy) as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 60000
                // Videos get 180 s to produce a reply after the body is sent; other media types
                // get 60 s.
                readTimeout = if (mediaType == "video") 180000 else 60000
                // Declares Content-Length up front and streams without the connection buffering
                // the body; exactly body.size bytes must then be written or the write fails.
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Accept-Language", getAcceptLanguage())
            }

            val cookies = CookieManager.getInstance().getCookie(Constants.BASE_URL)
            if (!cookies.isNullOrEmpty()) {
                connection.setRequestProperty("Cookie", cookies)
            }

            // Reuses the cookie string read above; when there is no cookie or no XSRF-TOKEN entry,
            // the header is simply omitted.
            val csrfToken = extractCsrfToken(cookies)
            if (!csrfToken.isNullOrEmpty()) {
                connection.setRequestProperty("X-XSRF-TOKEN", csrfToken)
            }

            // Progress tracking
            connection.outputStream.use { out ->
                if (onProgress != null) {
                    // Writing in 16 KiB chunks with a flush after each lets progress follow the
                    // bytes actually handed to the socket.
                    val chunkSize = 16384
                    var offset = 0
                    while (offset < body.size) {
                        val len = minOf(chunkSize, body.size - offset)
                        out.write(body, offset, len)
                        out.flush()
                        offset += len
                        // Percent is computed in Long to avoid Int overflow on large bodies; a
                        // 40000-byte body reports 40, 81 and then 100.
                        onProgress((offset * 100L / body.size).toInt().coerceIn(0, 100))
                    }
                } else {
                    out.write(body)
                }
            }

            // Reading the response code completes the request and waits for the reply, so it must
            // come after the output stream has been closed.
            val responseCode = connection.responseCode

            if (responseCode in 200..299) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                return@withContext Result.success(json.decodeFromString(response))
            } else {
                // errorStream can be null, for example when the server sends no body, so an empty
                // string is passed on instead.
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                return@withContext Result.failure(ApiException.fromHttpError(responseCode, error))
            }
            } catch (e: Exception) {
                // Disconnects before any retry delay so the failed connection is not held for the
                // 2 s wait.
                connection?.disconnect()
                // Only attempt 0 can retry, and only when the message looks like a proxy failure;
                // any other exception, including a JSON decode error from a 2xx reply, fails at
                // once.
                if (attempt < MAX_RETRIES - 1 && isSocksError(e)) {
                    delay(2000)
                    return@repeat
                }
                return@withContext Result.failure(e)
            } finally {
                connection?.disconnect()
            }
        }
        Result.failure(Exception("Upload failed after retries"))
    }

    /**
     * Works like upload but posts to /voice with a smaller form that has no type, size or
     * thumbnail fields, and always uses a 60 s read timeout.
     */
    suspend fun uploadVoice(
        audioBytes: ByteArray,
        encryptionMode: String,
        durationSeconds: Int? = null,
        encryptedMetadata: String? = null,
        mimeType: String = "audio/ogg",
        fileName: String = "voice.ogg",
        onProgress: ((Int) -> Unit)? = null
    ): Result<MediaUploadResponse> = withContext(Dispatchers.IO) {
        val boundary = "----MarketplaceVoice${System.currentTimeMillis()}"
        val body = buildVoiceBody(boundary, audioBytes, fileName, encryptionMode, mimeType, encryptedMetadata, durationSeconds)

        repeat(MAX_RETRIES) { attempt ->
            var connection: HttpURLConnection? = null
            try {
            connection = URL("${Constants.MEDIA_URL}/voice").openConnection(proxy) as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 60000
                readTimeout = 60000
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Accept-Language", getAcceptLanguage())
            }

            val cookies = CookieManager.getInstance().getCookie(Constants.BASE_URL)
            if (!cookies.isNullOrEmpty()) {
                connection.setRequestProperty("Cookie", cookies)
            }

            // Voice uploads send the same cookie and XSRF header pair as media uploads.
            val csrfToken = extractCsrfToken(cookies)
            if (!csrfToken.isNullOrEmpty()) {
                connection.setRequestProperty("X-XSRF-TOKEN", csrfToken)
            }

            // Progress tracking
            connection.outputStream.use { out ->
                if (onProgress != null) {
                    val chunkSize = 16384
                    var offset = 0
                    while (offset < body.size) {
                        val len = minOf(chunkSize, body.size - offset)
                        out.write(body, offset, len)
                        out.flush()
                        offset += len
                        onProgress((offset * 100L / body.size).toInt().coerceIn(0, 100))
                    }
                } else {
                    out.write(body)
                }
            }

            val responseCode = connection.responseCode

            if (responseCode in 200..299) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                return@withContext Result.success(json.decodeFromString(response))
            } else {
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                return@withContext Result.failure(ApiException.fromHttpError(responseCode, error))
            }
            } catch (e: Exception) {
                connection?.disconnect()
                if (attempt < MAX_RETRIES - 1 && isSocksError(e)) {
                    delay(2000)
                    return@repeat
                }
                return@withContext Result.failure(e)
            } finally {
                connection?.disconnect()
            }
        }
        Result.failure(Exception("Upload failed after retries"))
    }

    /**
     * Does a single GET with no retry and returns the whole file in memory.
     */
    suspend fun downloadMedia(id: String, onProgress: ((Int) -> Unit)? = null): Result<ByteArray> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL("${Constants.MEDIA_URL}/$id").openConnection(proxy) as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 30000
                readTimeout = 60000
                setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)
                setRequestProperty("Accept", "application/octet-stream")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Accept-Language", getAcceptLanguage())
            }

            val cookies = CookieManager.getInstance().getCookie(Constants.BASE_URL)
            if (!cookies.isNullOrEmpty()) {
                connection.setRequestProperty("Cookie", cookies)
            }

            // Downloads send cookies but no XSRF header.
            val responseCode = connection.responseCode

            if (responseCode in 200..299) {
                // contentLength is -1 when the server does not give a length, which sends the
                // download down the plain path below.
                val contentLength = connection.contentLength
                val data = if (onProgress != null && contentLength > 0) {
                    val buf = ByteArray(65536)
                    // Preallocating to the announced length avoids repeated regrowth of the
                    // buffer.
                    val baos = ByteArrayOutputStream(contentLength)
                    var downloaded = 0
                    connection.inputStream.use { inp ->
                        var len: Int
                        while (inp.read(buf).also { len = it } != -1) {
                            baos.write(buf, 0, len)
                            downloaded += len
                            // Capped at 99 so that 100 is reported only once the stream has ended;
                            // with a 200000-byte file, a first read of 65536 bytes reports 32.
                            onProgress((downloaded * 100L / contentLength).toInt().coerceIn(0, 99))
                        }
                    }
                    onProgress(100)
                    baos.toByteArray()
                } else {
                    // Without a callback or a known length, the stream is read to its end in one
                    // call and no progress is reported.
                    connection.inputStream.use { it.readBytes() }
                }
                Result.success(data)
            } else {
                // The server's error body is not read; a fixed message is passed with the status
                // code.
                Result.failure(ApiException.fromHttpError(responseCode, "Failed to download media"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Same request shape as downloadMedia against the /thumbnail path, with a 30 s read timeout
     * and no progress reporting.
     */
    suspend fun downloadThumbnail(id: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL("${Constants.MEDIA_URL}/$id/thumbnail").openConnection(proxy) as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 30000
                readTimeout = 30000
                setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)
                setRequestProperty("Accept", "application/octet-stream")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Accept-Language", getAcceptLanguage())
            }

            val cookies = CookieManager.getInstance().getCookie(Constants.BASE_URL)
            if (!cookies.isNullOrEmpty()) {
                connection.setRequestProperty("Cookie", cookies)
            }

            val responseCode = connection.responseCode

            if (responseCode in 200..299) {
                val data = connection.inputStream.use { it.readBytes() }
                Result.success(data)
            } else {
                Result.failure(ApiException.fromHttpError(responseCode, "Failed to download thumbnail"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            connection?.disconnect()
        }
    }

    private fun buildUploadBody(
        boundary: String,
        file: ByteArray,
        fileName: String,
        type: String,
        encryptionMode: String,
        mimeType: String,
        metadata: String?,
        durationSeconds: Int?,
        width: Int?,
        height: Int?,
        thumbnailFile: ByteArray? = null
    ): ByteArray {
        // The extra 2048 bytes leave room for the part headers; the stream grows if they need
        // more.
        val baos = ByteArrayOutputStream(file.size + (thumbnailFile?.size ?: 0) + 2048)
        val sb = StringBuilder()

        appendField(sb, boundary, "type", type)
        appendField(sb, boundary, "encryption_mode", encryptionMode)
        if (metadata != null) appendField(sb, boundary, "encryption_metadata", metadata)
        if (durationSeconds != null) appendField(sb, boundary, "duration_seconds", durationSeconds.toString())
        if (width != null) appendField(sb, boundary, "width", width.toString())
        if (height != null) appendField(sb, boundary, "height", height.toString())

        // Text fields precede the file part, in the order type, encryption_mode, then the optional
        // metadata, duration, width and height, each present only when non-null.
        baos.write(sb.toString().toByteArray())

        // File part
        baos.write("--$boundary\r\n".toByteArray())
        // Kotlin's toByteArray encodes in UTF-8, so a non-ASCII fileName reaches the header as
        // UTF-8 bytes.
        baos.write("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n".toByteArray())
        baos.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
        baos.write(file)
        baos.write("\r\n".toByteArray())

        // Thumbnail part
        if (thumbnailFile != null) {
            // The thumbnail is sent as its own part named thumbnail_file with a fixed filename and
            // a generic binary type, whatever its contents.
            baos.write("--$boundary\r\n".toByteArray())
            baos.write("Content-Disposition: form-data; name=\"thumbnail_file\"; filename=\"thumb.enc\"\r\n".toByteArray())
            baos.write("Content-Type: application/octet-stream\r\n\r\n".toByteArray())
            baos.write(thumbnailFile)
            baos.write("\r\n".toByteArray())
        }

        // End
        baos.write("--$boundary--\r\n".toByteArray())

        // The body ends with the closing boundary marked by two trailing dashes, which multipart
        // parsers need to find the final part.
        return baos.toByteArray()
    }

    private fun buildVoiceBody(
        boundary: String,
        file: ByteArray,
        fileName: String,
        encryptionMode: String,
        mimeType: String,
        metadata: String?,
        durationSeconds: Int?
    ): ByteArray {
        // Only 512 bytes are reserved for headers, since voice bodies carry three text fields at
        // most.
        val baos = ByteArrayOutputStream(file.size + 512)
        val sb = StringBuilder()

        appendField(sb, boundary, "encryption_mode", encryptionMode)
        if (metadata != null) appendField(sb, boundary, "encryption_metadata", metadata)
        if (durationSeconds != null) appendField(sb, boundary, "duration_seconds", durationSeconds.toString())

        baos.write(sb.toString().toByteArray())

        // File part
        baos.write("--$boundary\r\n".toByteArray())
        baos.write("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n".toByteArray())
        baos.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
        baos.write(file)
        baos.write("\r\n".toByteArray())

        // End
        baos.write("--$boundary--\r\n".toByteArray())

        return baos.toByteArray()
    }

    /**
     * Text fields are gathered in a StringBuilder and turned into bytes once, ahead of the binary
     * parts.
     */
    private fun appendField(sb: StringBuilder, boundary: String, name: String, value: String) {
        sb.append("--$boundary\r\n")
        sb.append("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        // A blank line separates the part headers from the value; for name type and value video
        // the part reads the boundary line, the Content-Disposition line, an empty line, then
        // video.
        sb.append("$value\r\n")
    }

    /**
     * Matching is by substring and case-sensitive; an exception with no message never counts as
     * retryable.
     */
    private fun isSocksError(e: Exception): Boolean {
        val msg = e.message ?: return false
        return msg.contains("SOCKS") || msg.contains("Malformed reply")
    }

    private fun getAcceptLanguage(): String {
        return try {
            // The two header values differ only in the final English weight; any exception while
            // reading the PIN state falls back to the ordinary value.
            if (MarketplaceApp.instance.pinManager.isDuressModeActive()) {
                "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.713"
            } else {
                "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.7"
            }
        } catch (e: Exception) {
            "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.7"
        }
    }

    /**
     * Extract and URL-decode the XSRF-TOKEN from cookie string
     */
    private fun extractCsrfToken(cookies: String?): String? {
        // Null or empty input gives null, so callers skip the header.
        if (cookies.isNullOrEmpty()) return null
        // Each pair is trimmed because cookie strings separate entries with a semicolon and a
        // space.
        val cookiePairs = cookies.split(";").map { it.trim() }
        // Only the first entry whose name is exactly XSRF-TOKEN counts; an entry such as
        // MY-XSRF-TOKEN does not match the prefix.
        val tokenCookie = cookiePairs.find { it.startsWith("XSRF-TOKEN=") } ?: return null
        val encodedToken = tokenCookie.substringAfter("XSRF-TOKEN=")
        // For example, XSRF-TOKEN=abc%3D yields abc=; a malformed percent escape throws, which the
        // upload methods catch and return as a failure without retrying.
        return URLDecoder.decode(encodedToken, "UTF-8")
    }
}
