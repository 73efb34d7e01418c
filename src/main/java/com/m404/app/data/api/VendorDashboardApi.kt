package com.m404.app.data.api

import android.webkit.CookieManager
import com.m404.app.MarketplaceApp
import com.m404.app.cache.ApiCacheManager
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.cache.CacheTier
import com.m404.shared.cache.toResult
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.VendorDashboardResponse
import com.m404.shared.model.VendorDeliveryHubResponse
import com.m404.shared.model.VendorShopCreateRequest
import com.m404.shared.model.VendorShopCreateResponse
import com.m404.shared.model.VendorShopResponse
import com.m404.shared.model.VendorShopUpdateResponse
import com.m404.shared.model.VendorVacationRequest
import com.m404.shared.model.VendorVacationResponse
import com.m404.shared.network.HttpResult
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Handles marketplace API v1 endpoints for vendor dashboard, shop config, and vacation mode.
 */
class VendorDashboardApi(private val http: TorAwareHttpClient, private val cache: ApiCacheManager) {
    /**
     * ignoreUnknownKeys lets responses carry fields the models lack without failing, and
     * coerceInputValues makes a null or unknown enum value fall back to the property's default
     * where one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    // Local Tor SOCKS proxy used for the multipart shop update
    private val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9050))

    /**
     * Reads the dashboard through the cache's LONG tier; forceRefresh is passed through so callers
     * can skip a cached copy, and toResult turns the cache outcome into a Result by decoding the
     * body.
     */
    suspend fun getDashboard(forceRefresh: Boolean = false): Result<VendorDashboardResponse> {
        val endpoint = "$baseUrl/vendor/dashboard"
        return cache.get(endpoint, CacheTier.LONG, forceRefresh).toResult {
            json.decodeFromString<VendorDashboardResponse>(
                it
            )
        }
    }

    suspend fun getDeliveryHub(forceRefresh: Boolean = false): Result<VendorDeliveryHubResponse> {
        val endpoint = "$baseUrl/vendor/delivery-hub"
        return cache.get(endpoint, CacheTier.LONG, forceRefresh).toResult {
            json.decodeFromString<VendorDeliveryHubResponse>(
                it
            )
        }
    }

    /**
     * The request is JSON-encoded and sent through the shared client; each HttpResult case is
     * mapped to a Result, and a 304 counts as a failure here because a POST has no cached body to
     * reuse.
     */
    suspend fun toggleVacation(isVacation: Boolean, message: String?): Result<VendorVacationResponse> {
        val endpoint = "$baseUrl/vendor/vacation"
        val body = json.encodeToString(
            VendorVacationRequest.serializer(),
            VendorVacationRequest(isVacation, message)
        )
        val response = http.post(endpoint, body)
        val result = when (response) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<VendorVacationResponse>(
                    response.body
                )
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(
                    response.code,
                    response.message
                )
            )
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        // Only a successful toggle clears the dashboard and shop entries, because vacation state
        // shows in both; failures leave the cache as it was.
        if (result.isSuccess) {
            cache.invalidate("/vendor/dashboard")
            cache.invalidate("/vendor/shop")
        }
        return result
    }

    suspend fun getShop(forceRefresh: Boolean = false): Result<VendorShopResponse> {
        val endpoint = "$baseUrl/vendor/shop"
        return cache.get(endpoint, CacheTier.LONG, forceRefresh).toResult {
            json.decodeFromString<VendorShopResponse>(
                it
            )
        }
    }

    /**
     * Same request, mapping and invalidation pattern as toggleVacation, posting to the shop
     * endpoint that getShop reads.
     */
    suspend fun createShop(request: VendorShopCreateRequest): Result<VendorShopCreateResponse> {
        val endpoint = "$baseUrl/vendor/shop"
        val body = json.encodeToString(VendorShopCreateRequest.serializer(), request)
        val response = http.post(endpoint, body)
        val result = when (response) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString<VendorShopCreateResponse>(
                    response.body
                )
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(
                ApiException.fromHttpError(
                    response.code,
                    response.message
                )
            )
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
        if (result.isSuccess) {
            cache.invalidate("/vendor/dashboard")
            cache.invalidate("/vendor/shop")
        }
        return result
    }

    /**
     * Builds a multipart/form-data POST by hand on a raw HttpURLConnection through the SOCKS
     * proxy, on Dispatchers.IO because every stream call blocks. Any thrown exception, including a
     * network or decoding error, becomes a failed Result instead of propagating.
     */
    suspend fun updateShop(
        name: String,
        description: String?,
        template: String,
        accentColor: String?,
        bannerImage: ByteArray? = null,
        bannerFileName: String? = null,
        bannerMimeType: String? = null,
        avatarImage: ByteArray? = null,
        avatarFileName: String? = null,
        avatarMimeType: String? = null
    ): Result<VendorShopUpdateResponse> = withContext(Dispatchers.IO) {
        try {
            // The boundary must match the one declared in Content-Type and the closing marker
            // written after the last part.
            val boundary = "----MarketplaceShop${System.currentTimeMillis()}"
            val endpoint = "$baseUrl/vendor/shop/update"
            val url = URL(endpoint)
            val connection = url.openConnection(proxy) as HttpURLConnection

            connection.apply {
                requestMethod = "POST"
                doOutput = true
                // Connect and read timeouts are two and three minutes, giving image uploads time
                // to finish.
                connectTimeout = 120_000
                readTimeout = 180_000
                setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Accept-Language", getAcceptLanguage())

                // Session cookies come from the WebView's CookieManager for BASE_URL, so this
                // request carries the same login as the web content.
                val cookies = CookieManager.getInstance().getCookie(Constants.BASE_URL)
                if (!cookies.isNullOrEmpty()) {
                    setRequestProperty("Cookie", cookies)
                }

                // The CSRF header is taken from the XSRF-TOKEN cookie; with no cookies, or none of
                // that name, the header is left out.
                val csrfToken = extractCsrfToken(cookies)
                if (!csrfToken.isNullOrEmpty()) {
                    setRequestProperty("X-XSRF-TOKEN", csrfToken)
                }
            }

            DataOutputStream(connection.outputStream).use { dos ->
                writeTextField(dos, boundary, "name", name)
                // A null description is still sent, as an empty field, so name, description and
                // template are always present; the accent colour is omitted when null or empty.
                writeTextField(dos, boundary, "description", description ?: "")
                writeTextField(dos, boundary, "template", template)

                if (!accentColor.isNullOrEmpty()) {
                    writeTextField(dos, boundary, "accent_color", accentColor)
                }

                // An image part is written only when its bytes, file name and MIME type are all
                // non-null; if any one is missing, that image is silently skipped.
                if (bannerImage != null && bannerFileName != null && bannerMimeType != null) {
                    writeFileField(dos, boundary, "banner_image", bannerFileName, bannerMimeType, bannerImage)
                }

                if (avatarImage != null && avatarFileName != null && avatarMimeType != null) {
                    writeFileField(dos, boundary, "avatar_image", avatarFileName, avatarMimeType, avatarImage)
                }

                // The final boundary carries a trailing "--", marking the end of the body.
                dos.writeBytes("--$boundary--\r\n")
                dos.flush()
            }

            val responseCode = connection.responseCode
            // Any 2xx status is decoded as the update response; other codes read the error stream,
            // which may be null, so the message falls back to an empty string.
            if (responseCode in 200..299) {
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                Result.success(json.decodeFromString<VendorShopUpdateResponse>(responseBody))
            } else {
                // A failure while reading the error body still yields the HTTP error
                val errorBody = try {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }
                } catch (e: Exception) {
                    null
                } ?: ""
                Result.failure(ApiException.fromHttpError(responseCode, errorBody))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }.also {
            // Cache entries are dropped only after a successful update, as in the other write
            // calls.
            if (it.isSuccess) {
                cache.invalidate("/vendor/dashboard")
                cache.invalidate("/vendor/shop")
            }
        }
    }

    /**
     * Each part is the boundary line, its headers, a blank line, the content and a CRLF.
     * writeBytes keeps only the low byte of each char, so the field name passes through that way,
     * while the value is encoded as UTF-8.
     */
    private fun writeTextField(dos: DataOutputStream, boundary: String, name: String, value: String) {
        dos.writeBytes("--$boundary\r\n")
        dos.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        dos.write(value.toByteArray(Charsets.UTF_8))
        dos.writeBytes("\r\n")
    }

    private fun writeFileField(dos: DataOutputStream, boundary: String, name: String, fileName: String, mimeType: String, data: ByteArray) {
        dos.writeBytes("--$boundary\r\n")
        // The file name is written through writeBytes, keeping one byte per char, while the image
        // bytes are written unchanged.
        dos.writeBytes("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n")
        dos.writeBytes("Content-Type: $mimeType\r\n\r\n")
        dos.write(data)
        dos.writeBytes("\r\n")
    }

    /**
     * Returns one of two fixed Accept-Language values depending on the pin manager's duress flag;
     * if reading that flag throws, the non-duress value is used.
     */
    private fun getAcceptLanguage(): String {
        return try {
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
     * Example: "a=1; XSRF-TOKEN=abc%3D" splits into "a=1" and "XSRF-TOKEN=abc%3D", the second
     * matches, and decoding gives "abc=". Only the first matching cookie is used.
     */
    private fun extractCsrfToken(cookies: String?): String? {
        if (cookies.isNullOrEmpty()) return null
        val parts = cookies.split(";").map { it.trim() }
        val xsrfCookie = parts.find { it.startsWith("XSRF-TOKEN=") } ?: return null
        val token = xsrfCookie.substringAfter("XSRF-TOKEN=")
        // URLDecoder also turns "+" into a space while decoding the percent escapes.
        return java.net.URLDecoder.decode(token, "UTF-8")
    }

}
