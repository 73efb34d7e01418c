/*
 * Uploads a proof photo for either a vendor order item or a delivery as a single-part
 * multipart/form-data POST, sent through a SOCKS proxy on the local machine. Both upload methods
 * follow the same path: build the body once, then, for up to two attempts, open a connection,
 * apply the shared headers from setupConnection, add their own auth, write the body and hand the
 * connection to parseResponse. The vendor path sends the WebView cookies for the base URL plus a
 * CSRF header taken from them, while the delivery path sends a bearer token from the "livreur"
 * preferences.
 */
package com.m404.app.data.api

import android.content.Context
import android.webkit.CookieManager
import com.m404.app.MarketplaceApp
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException
import com.m404.shared.model.ProofPhotoUploadResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder

class ProofPhotoApi {

    /**
     * ignoreUnknownKeys lets the server add response fields that ProofPhotoUploadResponse does not
     * declare without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Every connection in this class is opened through this proxy, so uploads fail when nothing
     * accepts SOCKS connections on this local port.
     */
    private val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9050))

    suspend fun uploadShipmentProof(
        orderId: String,
        itemId: Int,
        photoBytes: ByteArray,
        mimeType: String = "image/jpeg"
    ): Result<ProofPhotoUploadResponse> = withContext(Dispatchers.IO) {
        // The boundary is built from the current millisecond clock and passed to both
        // setupConnection and buildMultipartBody, because the Content-Type header and the body
        // must name the same boundary.
        val boundary = "----ProofPhoto${System.currentTimeMillis()}"
        val ext = mimeExtension(mimeType)
        // The body is built once, before the retry loop, so both attempts send identical bytes and
        // match the fixed length set on each connection.
        val multipartBody = buildMultipartBody(boundary, "photo", "proof.$ext", mimeType, photoBytes)

        // One retry, only when the first attempt fails with a SOCKS proxy error
        repeat(2) { attempt ->
            var conn: HttpURLConnection? = null
            try {
                val url = "${Constants.BASE_URL}/api/v1/vendor/orders/$orderId/items/$itemId/proof-photo"
                conn = URL(url).openConnection(proxy) as HttpURLConnection
                setupConnection(conn, boundary, multipartBody.size)

                // Cookie-based auth (vendor session)
                val cookies = CookieManager.getInstance().getCookie(Constants.BASE_URL)
                if (!cookies.isNullOrEmpty()) {
                    conn.setRequestProperty("Cookie", cookies)
                }
                // extractCsrfToken returns null for null or empty cookies, so in that case the
                // request goes out without the X-XSRF-TOKEN header.
                val csrf = extractCsrfToken(cookies)
                if (!csrf.isNullOrEmpty()) {
                    conn.setRequestProperty("X-XSRF-TOKEN", csrf)
                }

                // In fixed-length streaming mode, exactly multipartBody.size bytes must be written
                // here, or the request fails.
                conn.outputStream.use { it.write(multipartBody) }
                return@withContext parseResponse(conn)
            } catch (e: Exception) {
                // repeat(2) gives attempt 0 and then 1. Any other error, or any error on attempt
                // 1, returns a failure at once, so only a SOCKS-type error on the first try leads
                // to a second attempt after 2 seconds.
                if (attempt == 0 && isSocksError(e)) {
                    conn?.disconnect()
                    delay(2000)
                } else {
                    return@withContext Result.failure(e)
                }
            } finally {
                conn?.disconnect()
            }
        }
        Result.failure(Exception("Upload failed after retries"))
    }

    suspend fun uploadDeliveryProof(
        deliveryId: String,
        photoBytes: ByteArray,
        mimeType: String = "image/jpeg"
    ): Result<ProofPhotoUploadResponse> = withContext(Dispatchers.IO) {
        val boundary = "----ProofPhoto${System.currentTimeMillis()}"
        val ext = mimeExtension(mimeType)
        val multipartBody = buildMultipartBody(boundary, "photo", "proof.$ext", mimeType, photoBytes)

        // One retry, only when the first attempt fails with a SOCKS proxy error
        repeat(2) { attempt ->
            var conn: HttpURLConnection? = null
            try {
                val url = "${Constants.BASE_URL}/api/v1/livreur/deliveries/$deliveryId/proof-photo"
                conn = URL(url).openConnection(proxy) as HttpURLConnection
                setupConnection(conn, boundary, multipartBody.size)

                // Bearer token auth (livreur)
                val prefs = MarketplaceApp.instance.getSharedPreferences("livreur", Context.MODE_PRIVATE)
                // A missing or empty token still sends the request, just without an Authorization
                // header.
                val token = prefs.getString("token", null)
                if (!token.isNullOrEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }

                conn.outputStream.use { it.write(multipartBody) }
                return@withContext parseResponse(conn)
            } catch (e: Exception) {
                if (attempt == 0 && isSocksError(e)) {
                    conn?.disconnect()
                    delay(2000)
                } else {
                    return@withContext Result.failure(e)
                }
            } finally {
                conn?.disconnect()
            }
        }
        Result.failure(Exception("Upload failed after retries"))
    }

    private fun setupConnection(conn: HttpURLConnection, boundary: String, contentLength: Int) {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 60_000
        conn.readTimeout = 60_000
        // Fixed-length mode sends a Content-Length header and streams the body instead of
        // buffering it inside the connection.
        conn.setFixedLengthStreamingMode(contentLength)
        conn.setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }

    private fun buildMultipartBody(
        boundary: String,
        fieldName: String,
        fileName: String,
        mimeType: String,
        photoBytes: ByteArray
    ): ByteArray {
        // The extra 256 bytes of capacity cover the boundary lines and part headers written around
        // the photo.
        val bos = ByteArrayOutputStream(photoBytes.size + 256)
        bos.write("--$boundary\r\n".toByteArray())
        bos.write("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"\r\n".toByteArray())
        bos.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
        bos.write(photoBytes)
        bos.write("\r\n".toByteArray())
        // The closing boundary ends with two dashes, which marks the end of the multipart body.
        bos.write("--$boundary--\r\n".toByteArray())
        return bos.toByteArray()
    }

    private fun parseResponse(conn: HttpURLConnection): Result<ProofPhotoUploadResponse> {
        val responseCode = conn.responseCode
        // Only 2xx responses are decoded. A body that does not match the model throws from
        // decodeFromString, and the caller's catch turns that into a failure.
        return if (responseCode in 200..299) {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            Result.success(json.decodeFromString<ProofPhotoUploadResponse>(body))
        } else {
            // A null or unreadable error stream becomes an empty string, so ApiException still
            // receives the status code.
            val errorBody = try {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (_: Exception) { "" }
            Result.failure(ApiException.fromHttpError(responseCode, errorBody))
        }
    }

    /**
     * Every MIME type other than png and webp maps to jpg. This only affects the filename; the
     * part's Content-Type keeps the mimeType as passed.
     */
    private fun mimeExtension(mimeType: String): String = when (mimeType) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "jpg"
    }

    private fun isSocksError(e: Exception): Boolean {
        // The error is classified by message text alone, so exceptions with a null message are
        // never retried.
        val msg = e.message ?: return false
        return msg.contains("SOCKS") || msg.contains("Malformed reply")
    }

    private fun extractCsrfToken(cookies: String?): String? {
        if (cookies.isNullOrEmpty()) return null
        // The cookie string is split into semicolon-separated pairs, and the first pair starting
        // with XSRF-TOKEN= wins. For example, "a=1; XSRF-TOKEN=abc%3D" yields "abc=" after URL
        // decoding.
        val xsrfCookie = cookies.split(";")
            .map { it.trim() }
            .find { it.startsWith("XSRF-TOKEN=") }
            ?: return null
        return URLDecoder.decode(xsrfCookie.substringAfter("XSRF-TOKEN="), "UTF-8")
    }
}
