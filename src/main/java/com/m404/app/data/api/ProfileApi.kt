package com.m404.app.data.api

import android.webkit.CookieManager

import com.m404.app.MarketplaceApp
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Profile Picture API endpoints.
 *
 * Endpoints:
 * - POST /api/v1/profile/picture - Upload profile picture as multipart/form-data
 */
class ProfileApi {
    private val json =
        Json {
            // Fields the server sends beyond ProfilePictureResponse are skipped instead of failing
            // the decode.
            ignoreUnknownKeys = true
        }

    // Route requests via the local SOCKS proxy
    private val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9050))

    /**
     * Upload a profile picture as multipart/form-data.
     *
     * Uses a raw HTTP connection with boundary management over the SOCKS proxy,
     * forwarding the WebView cookies and the CSRF token.
     *
     * The file field name is "profile_picture".
     *
     * @param imageBytes The raw image bytes.
     * @param fileName The original file name.
     * @param mimeType The MIME type of the image.
     * @return ProfilePictureResponse on success, or a failed Result on error.
     */
    suspend fun uploadProfilePicture(
        imageBytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): Result<ProfilePictureResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The millisecond timestamp makes the boundary unlikely to appear inside the image
                // bytes. Such a match would cut the part short on the server.
                val boundary = "----MarketplaceProfile${System.currentTimeMillis()}"
                val url = "${Constants.BASE_URL}/api/v1/profile/picture"

                // Open raw connection via the SOCKS proxy
                val connection = URL(url).openConnection(proxy) as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 60_000
                connection.readTimeout = 60_000

                // === Mandatory Headers ===

                connection.setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)

                // Accept header
                connection.setRequestProperty("Accept", "application/json")

                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")

                // Multipart content type and Accept-Language based on duress mode
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                connection.setRequestProperty("Accept-Language", getAcceptLanguage())

                // === Session Handshake ===

                // Forward the cookies stored by the WebView
                val cookieManager = CookieManager.getInstance()
                val cookies = cookieManager.getCookie(Constants.BASE_URL)
                if (!cookies.isNullOrEmpty()) {
                    connection.setRequestProperty("Cookie", cookies)
                }

                // Extract CSRF token and send it as the X-XSRF-TOKEN header
                val csrfToken = extractCsrfToken(cookies)
                if (!csrfToken.isNullOrEmpty()) {
                    connection.setRequestProperty("X-XSRF-TOKEN", csrfToken)
                }

                // Keep caller-supplied values from breaking out of the part headers
                val safeFileName = fileName.replace("\"", "").replace("\r", "").replace("\n", "")
                val safeMimeType = mimeType.replace("\r", "").replace("\n", "")

                // Write multipart body manually
                DataOutputStream(connection.outputStream).use { out ->
                    out.writeBytes("--$boundary\r\n")
                    out.writeBytes("Content-Disposition: form-data; name=\"profile_picture\"; filename=\"$safeFileName\"\r\n")
                    out.writeBytes("Content-Type: $safeMimeType\r\n\r\n")
                    out.write(imageBytes)
                    // This CRLF belongs to the closing delimiter, not the image. Without it the
                    // final boundary is not recognised.
                    out.writeBytes("\r\n")
                    out.writeBytes("--$boundary--\r\n")
                    out.flush()
                }

                // Reading responseCode sends the request and waits for the reply, so the body
                // stream must already be closed above.
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    // errorStream can be null when there is no error body, so an empty string is
                    // passed on.
                    val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    return@withContext Result.failure(
                        ApiException.fromHttpError(responseCode, errorBody),
                    )
                }

                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                Result.success(json.decodeFromString<ProfilePictureResponse>(responseBody))
            } catch (e: Exception) {
                // Network, HTTP and JSON decoding errors all come back as a failed Result rather
                // than being thrown.
                Result.failure(e)
            }
        }

    /** Get Accept-Language based on duress mode. */
    private fun getAcceptLanguage(): String =
        try {
            // Any failure reading the mode falls back to the normal header, so the upload still
            // proceeds.
            val app = MarketplaceApp.instance
            val isDuressActive = app.pinManager.isDuressModeActive()
            // Both values differ only in the last q-value, so the header looks ordinary either way
            // while still carrying the mode.
            if (isDuressActive) {
                "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.713"
            } else {
                "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.7"
            }
        } catch (e: Exception) {
            "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.7"
        }

    /** Extract CSRF token from the XSRF-TOKEN cookie. */
    private fun extractCsrfToken(cookies: String?): String? {
        if (cookies.isNullOrEmpty()) return null
        val parts = cookies.split(";").map { it.trim() }
        val xsrfCookie =
            parts.firstOrNull { it.startsWith("XSRF-TOKEN=") }
                ?: return null
        val rawValue = xsrfCookie.substringAfter("XSRF-TOKEN=")
        // The cookie holds the token URL-encoded. For example, "abc%3D" is sent as "abc=" in the
        // header.
        return URLDecoder.decode(rawValue, "UTF-8")
    }
}
