/*
 * Sends GET, POST, PUT, DELETE and multipart upload requests through a local SOCKS proxy, and
 * reports every outcome as an HttpResult instead of throwing. Each request opens a fresh
 * HttpURLConnection through the shared proxy and gets its headers from applyCommonHeaders. It then
 * goes through readResponse, which stores any Set-Cookie values before mapping the status code.
 * Cookie state is shared with the WebView: the Cookie header and the CSRF token are read from the
 * CookieManager entry for Constants.BASE_URL, and received cookies are written back there. Every
 * public method runs on Dispatchers.IO and turns any exception into Error(-1, message).
 */
package com.m404.app.network

import android.webkit.CookieManager
import com.m404.app.MarketplaceApp
import com.m404.app.locale.LocaleManager
import com.m404.app.util.Constants
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Platform HTTP client fondé sur HttpURLConnection, acheminé par un proxy
 * SOCKS sur 127.0.0.1:9050.
 *
 * Les cookies de session proviennent directement du CookieManager de la
 * WebView, et les cookies reçus y sont réenregistrés.
 */
class TorAwareHttpClient : PlatformHttpClient {

    /**
     * Built once and reused by every connection; when nothing answers at this address, the connect
     * exception reaches each caller's catch block and becomes Error(-1, message).
     */
    private val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9050))

    private fun getCookies(): String? {
        val cm = CookieManager.getInstance()
        // Cookies are always looked up for Constants.BASE_URL, whatever URL the request targets,
        // so every request carries the same cookie set.
        return cm.getCookie(Constants.BASE_URL)
    }

    private fun extractCsrfToken(): String? {
        // Splits the cookie string on ";", trims each entry, takes the first XSRF-TOKEN entry and
        // URL-decodes its value: "a=1; XSRF-TOKEN=ab%3D" gives "ab=". No cookies or no such entry
        // gives null.
        val cookies = getCookies() ?: return null
        return cookies.split(";")
            .map { it.trim() }
            .firstOrNull { it.startsWith("XSRF-TOKEN=") }
            ?.substringAfter("XSRF-TOKEN=")
            ?.let { URLDecoder.decode(it, "UTF-8") }
    }

    private fun acceptLanguage(): String {
        // Any exception from either call falls back to the fixed French-first language list below.
        return try {
            val duress = MarketplaceApp.instance.pinManager.isDuressModeActive()
            LocaleManager.getInstance().getAcceptLanguageHeader(duress)
        } catch (_: Exception) {
            "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.7"
        }
    }

    private fun HttpURLConnection.applyCommonHeaders(
        etag: String? = null,
        withCsrf: Boolean = false,
        longPoll: Boolean = false,
        bearerToken: String? = null
    ) {
        // Values are in milliseconds: 30 s to connect, and a 60 s read timeout only for long-poll
        // requests.
        connectTimeout = 30000
        readTimeout = if (longPoll) 60000 else 30000
        setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Accept-Language", acceptLanguage())
        setRequestProperty("X-Requested-With", "XMLHttpRequest")
        setRequestProperty("Connection", "keep-alive")
        // An empty bearer token is treated like null, so no Authorization header is sent.
        if (!bearerToken.isNullOrEmpty()) {
            setRequestProperty("Authorization", "Bearer $bearerToken")
        }

        // The Cookie header is set only when the string is non-empty; storeCookies checks for its
        // absence.
        getCookies()?.let {
            if (it.isNotEmpty()) setRequestProperty("Cookie", it)
        }

        if (!etag.isNullOrEmpty()) {
            setRequestProperty("If-None-Match", etag)
        }

        // Only POST, PUT, DELETE and uploads pass withCsrf, so GET requests never carry the token.
        if (withCsrf) {
            extractCsrfToken()?.let {
                if (it.isNotEmpty()) setRequestProperty("X-XSRF-TOKEN", it)
            }
        }
    }

    private fun storeCookies(connection: HttpURLConnection) {
        val headerFields = connection.headerFields ?: return
        val cm = CookieManager.getInstance()
        // A request sent without cookies got a new session; it does not replace one that another
        // request stored meanwhile, which a log-in (and its 2FA step) may stand on.
        if (connection.getRequestProperty("Cookie") == null && !getCookies().isNullOrEmpty()) return
        // Lets flush run only when at least one cookie was actually set.
        var updated = false
        // The header name is compared ignoring case; the null key that HttpURLConnection uses for
        // the status line is skipped.
        headerFields.forEach { (key, values) ->
            if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                values.forEach { cookie ->
                    cm.setCookie(Constants.BASE_URL, cookie)
                    updated = true
                }
            }
        }
        if (updated) cm.flush()
    }

    private fun readErrorBody(connection: HttpURLConnection): String {
        return try {
            // A missing error stream or a failed read both give an empty string, so the error
            // paths always have a body.
            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun readResponse(connection: HttpURLConnection): HttpResult {
        // Reading responseCode sends the request and waits for the status, so storeCookies sees
        // the response headers.
        val code = connection.responseCode
        storeCookies(connection)

        // 304 gives NotModified without reading a body, and 401 gives Unauthorized. Any 2xx gives
        // Success with the body and the ETag header. Every other code becomes Error with that
        // code, e.g. 404 gives Error(404, errorBody).
        return when {
            code == 304 -> HttpResult.NotModified
            code == 401 -> HttpResult.Unauthorized(readErrorBody(connection))
            code in 200..299 -> {
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                HttpResult.Success(body, connection.getHeaderField("ETag"))
            }
            else -> HttpResult.Error(code, readErrorBody(connection))
        }
    }

    override suspend fun get(url: String, etag: String?, longPoll: Boolean, bearerToken: String?): HttpResult =
        withContext(Dispatchers.IO) {
            try {
                // If the URL does not open an HttpURLConnection, the cast throws, and that
                // exception is caught like any other.
                val connection = URL(url).openConnection(proxy) as HttpURLConnection
                connection.requestMethod = "GET"
                // With caching off, conditional requests depend only on the etag the caller passes
                // as If-None-Match.
                connection.useCaches = false
                connection.applyCommonHeaders(etag = etag, longPoll = longPoll, bearerToken = bearerToken)
                readResponse(connection)
            } catch (e: Exception) {
                HttpResult.Error(-1, e.message ?: "Unknown error")
            }
        }

    override suspend fun post(url: String, body: String, longPoll: Boolean, bearerToken: String?): HttpResult =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection(proxy) as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.useCaches = false
                connection.applyCommonHeaders(withCsrf = true, longPoll = longPoll, bearerToken = bearerToken)
                // Headers must all be set before outputStream is opened, because opening it
                // connects and later header changes are rejected.
                connection.setRequestProperty("Content-Type", "application/json")

                connection.outputStream.use { os ->
                    os.write(body.toByteArray(Charsets.UTF_8))
                }

                readResponse(connection)
            } catch (e: Exception) {
                HttpResult.Error(-1, e.message ?: "Unknown error")
            }
        }

    override suspend fun put(url: String, body: String?): HttpResult = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection(proxy) as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.useCaches = false
            connection.applyCommonHeaders(withCsrf = true)

            // A null body sends a PUT with neither a body nor a Content-Type header.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { os ->
                    os.write(body.toByteArray(Charsets.UTF_8))
                }
            }

            readResponse(connection)
        } catch (e: Exception) {
            HttpResult.Error(-1, e.message ?: "Unknown error")
        }
    }

    override suspend fun delete(url: String): HttpResult = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection(proxy) as HttpURLConnection
            connection.requestMethod = "DELETE"
            connection.useCaches = false
            // DELETE carries the CSRF token and cookies but never a body.
            connection.applyCommonHeaders(withCsrf = true)
            readResponse(connection)
        } catch (e: Exception) {
            HttpResult.Error(-1, e.message ?: "Unknown error")
        }
    }

    /**
     * POSTs [bytes] as one multipart/form-data file part named [fieldName], with the same cookies,
     * CSRF token and proxy as [post].
     */
    suspend fun uploadMultipart(
        url: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        fieldName: String = "file",
    ): HttpResult = withContext(Dispatchers.IO) {
        try {
            // The same boundary value must appear in the Content-Type header and in every
            // delimiter written below.
            val boundary = "----MarketplaceUpload${System.currentTimeMillis()}"
            val connection = URL(url).openConnection(proxy) as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            connection.applyCommonHeaders(withCsrf = true)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            // Keep the file name and type from breaking out of the part headers
            val safeFileName = fileName.replace("\"", "").replace("\r", "").replace("\n", "")
            val safeMimeType = mimeType.replace("\r", "").replace("\n", "")
            // The body is the opening delimiter, the part headers, a blank line, the raw bytes,
            // then the closing delimiter ending in "--". With boundary "----MarketplaceUpload123",
            // the first line is "------MarketplaceUpload123".
            connection.outputStream.use { os ->
                os.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                os.write("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$safeFileName\"\r\n".toByteArray(Charsets.UTF_8))
                os.write("Content-Type: $safeMimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
                os.write(bytes)
                os.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }

            readResponse(connection)
        } catch (e: Exception) {
            HttpResult.Error(-1, e.message ?: "Unknown error")
        }
    }
}
