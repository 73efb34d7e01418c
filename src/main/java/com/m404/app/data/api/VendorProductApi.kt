/*
 * Provides the vendor product endpoints under the /api/v1 base. The list, detail, delete and
 * toggle calls go through the injected HTTP client and map its HttpResult into a Kotlin Result.
 * Create and update instead build a multipart/form-data body by hand and send it over an
 * HttpURLConnection opened through a local SOCKS proxy. Both of those go through sendMultipart,
 * and they differ only by URL, by image field name and by three image-management fields that
 * create passes as null. Mutations read session cookies from the WebView CookieManager and echo
 * the XSRF-TOKEN cookie as a header, so they carry whatever session the WebView holds.
 */
package com.m404.app.data.api

import android.webkit.CookieManager
import com.m404.app.MarketplaceApp
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.VendorProductDeleteResponse
import com.m404.shared.model.VendorProductDetailResponse
import com.m404.shared.model.VendorProductListResponse
import com.m404.shared.model.VendorProductMutationResponse
import com.m404.shared.model.VendorProductToggleResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * API pour la gestion des produits vendeur.
 */
class VendorProductApi(private val http: TorAwareHttpClient) {
    /**
     * One lenient decoder is shared by every call. Unknown response keys are skipped, and a null
     * or unknown enum value for a non-null field with a default falls back to that default instead
     * of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    
    /**
     * Prefix for every endpoint. For example, getProducts(2) requests
     * BASE_URL/api/v1/vendor/products?page=2.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1"
    /**
     * Used only by sendMultipart, pointing at the usual local Tor SOCKS port. The other calls rely
     * on the injected client's own routing. If nothing listens there, the connect exception comes
     * back as a failed Result.
     */
    private val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9050))

    /**
     * Récupère la liste paginée des produits.
     */
    suspend fun getProducts(page: Int = 1): Result<VendorProductListResponse> {
        // The page number goes into the query string unchecked, so 0 or a negative value reaches
        // the server as given.
        val url = "$baseUrl/vendor/products?page=$page"
        // The four branches below are repeated in getProduct, deleteProduct and toggleActive. A
        // 304 becomes a failure with code 304, not cached data. A body that does not parse makes
        // decodeFromString throw out of the function instead of producing a failure.
        val result = (http as PlatformHttpClient).get(url)
        return when (result) {
            is HttpResult.Success -> Result.success(json.decodeFromString(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Récupère les détails d'un produit.
     */
    suspend fun getProduct(id: String): Result<VendorProductDetailResponse> {
        // Same URL as deleteProduct; only the HTTP method separates reading a product from
        // deleting it.
        val url = "$baseUrl/vendor/products/$id"
        val result = (http as PlatformHttpClient).get(url)
        return when (result) {
            is HttpResult.Success -> Result.success(json.decodeFromString(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Supprime un produit.
     */
    suspend fun deleteProduct(id: String): Result<VendorProductDeleteResponse> {
        val url = "$baseUrl/vendor/products/$id"
        // delete is called on the client as declared, with no cast to PlatformHttpClient.
        return when (val result = http.delete(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Bascule l'état actif/inactif d'un produit.
     */
    suspend fun toggleActive(id: String): Result<VendorProductToggleResponse> {
        val url = "$baseUrl/vendor/products/$id/toggle-active"
        // The body is empty because nothing is sent. The resulting active state comes back only in
        // the decoded response.
        val result = (http as PlatformHttpClient).post(url, "")
        return when (result) {
            is HttpResult.Success -> Result.success(json.decodeFromString(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Crée un produit via multipart POST.
     */
    suspend fun createProduct(
        title: String,
        categoryId: Int,
        description: String,
        pricingMode: String = "simple",
        price: String,
        stock: String,
        costPrice: String? = null,
        isDigital: Boolean,
        shipsFrom: String?,
        shipsTo: List<String>?,
        weightGrams: Int?,
        isActive: Boolean,
        images: List<ImageUpload>,
        variantsJson: String?,
        attributesJson: String? = null,
        combinationsJson: String? = null,
        expressZoneIds: List<String>? = null,
        tierType: String? = null,
        priceTiersJson: String? = null,
        isSlowDelivery: Boolean = false,
        strikethroughPrice: String? = null,
        digitalFile: ByteArray? = null,
        digitalFileName: String? = null,
        digitalFileMimeType: String? = null
    ): Result<VendorProductMutationResponse> {
        // Create posts to the collection URL and names its files images[0], images[1] and so on.
        // With no existing images, the delete, order and primary id arguments are null and never
        // written.
        val url = "$baseUrl/vendor/products"
        return sendMultipart(
            url, title, categoryId, description, pricingMode,
            price, stock, costPrice, isDigital, shipsFrom,
            shipsTo, weightGrams, isActive,
            images, "images", null, null, null, variantsJson,
            attributesJson, combinationsJson, expressZoneIds,
            tierType, priceTiersJson, isSlowDelivery,
            strikethroughPrice,
            digitalFile, digitalFileName, digitalFileMimeType
        )
    }

    /**
     * Met à jour un produit via multipart POST.
     */
    suspend fun updateProduct(
        id: String,
        title: String,
        categoryId: Int,
        description: String,
        pricingMode: String = "simple",
        price: String,
        stock: String,
        costPrice: String? = null,
        isDigital: Boolean,
        shipsFrom: String?,
        shipsTo: List<String>?,
        weightGrams: Int?,
        isActive: Boolean,
        newImages: List<ImageUpload>,
        deleteImages: List<Int>?,
        imageOrder: List<Int>?,
        primaryImageId: Int?,
        variantsJson: String?,
        attributesJson: String? = null,
        combinationsJson: String? = null,
        expressZoneIds: List<String>? = null,
        tierType: String? = null,
        priceTiersJson: String? = null,
        isSlowDelivery: Boolean = false,
        strikethroughPrice: String? = null,
        digitalFile: ByteArray? = null,
        digitalFileName: String? = null,
        digitalFileMimeType: String? = null
    ): Result<VendorProductMutationResponse> {
        // Update posts to the product's /update path and names its files new_images[i]. It also
        // passes the lists that delete, reorder and pick the primary existing image.
        val url = "$baseUrl/vendor/products/$id/update"
        return sendMultipart(
            url, title, categoryId, description, pricingMode,
            price, stock, costPrice, isDigital, shipsFrom,
            shipsTo, weightGrams, isActive,
            newImages, "new_images", deleteImages, imageOrder, primaryImageId,
            variantsJson,
            attributesJson, combinationsJson, expressZoneIds,
            tierType, priceTiersJson, isSlowDelivery,
            strikethroughPrice,
            digitalFile, digitalFileName, digitalFileMimeType
        )
    }

    /**
     * Helper : envoi multipart supportant create et update.
     * Construction manuelle du body multipart/form-data.
     */
    private suspend fun sendMultipart(
        url: String,
        title: String,
        categoryId: Int,
        description: String,
        pricingMode: String = "simple",
        price: String,
        stock: String,
        costPrice: String? = null,
        isDigital: Boolean,
        shipsFrom: String?,
        shipsTo: List<String>?,
        weightGrams: Int?,
        isActive: Boolean,
        newImages: List<ImageUpload>,
        imageFieldName: String,
        deleteImages: List<Int>?,
        imageOrder: List<Int>?,
        primaryImageId: Int?,
        variantsJson: String?,
        attributesJson: String? = null,
        combinationsJson: String? = null,
        expressZoneIds: List<String>? = null,
        tierType: String? = null,
        priceTiersJson: String? = null,
        isSlowDelivery: Boolean = false,
        strikethroughPrice: String? = null,
        digitalFile: ByteArray? = null,
        digitalFileName: String? = null,
        digitalFileMimeType: String? = null
    ): Result<VendorProductMutationResponse> = withContext(Dispatchers.IO) {
        // Failures from connecting, writing, reading or decoding are all caught and returned as
        // Result.failure, so callers handle one shape of outcome.
        try {
            // The same boundary string must appear in the Content-Type header and in every part
            // delimiter written below.
            val boundary = "----MarketplaceProduct${System.currentTimeMillis()}"
            val connection = URL(url).openConnection(proxy) as HttpURLConnection

            connection.requestMethod = "POST"
            connection.doOutput = true
            // Allows two minutes to connect and three minutes to read, leaving room for large
            // image uploads over a slow proxied link.
            connection.connectTimeout = 120_000
            connection.readTimeout = 180_000

            connection.setRequestProperty("User-Agent", Constants.USER_AGENT_NATIVE)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setRequestProperty("Accept-Language", getAcceptLanguage())

            // getCookie may return null when no cookie exists for the base URL; the header is then
            // left out.
            val cookies = CookieManager.getInstance().getCookie(Constants.BASE_URL)
            if (!cookies.isNullOrEmpty()) connection.setRequestProperty("Cookie", cookies)

            // Returns null for null or empty cookies, so no XSRF header is sent in that case.
            val csrfToken = extractCsrfToken(cookies)
            if (!csrfToken.isNullOrEmpty()) connection.setRequestProperty("X-XSRF-TOKEN", csrfToken)

            // use closes the stream after the last part, which ends the request body; the response
            // is read only after that.
            DataOutputStream(connection.outputStream).use { dos ->
                // Champs texte
                writeTextField(dos, boundary, "title", title)
                // Numbers are sent as decimal text, as every multipart field is text.
                writeTextField(dos, boundary, "category_id", categoryId.toString())
                writeTextField(dos, boundary, "description", description)
                writeTextField(dos, boundary, "pricing_mode", pricingMode)
                writeTextField(dos, boundary, "price", price)
                writeTextField(dos, boundary, "stock", stock)
                val costPriceValue = costPrice
                // A null or blank cost price is omitted entirely rather than sent as an empty
                // field.
                if (!costPriceValue.isNullOrBlank()) writeTextField(dos, boundary, "cost_price", costPriceValue)
                // Booleans are encoded as "1" or "0".
                writeTextField(dos, boundary, "is_digital", if (isDigital) "1" else "0")
                writeTextField(dos, boundary, "is_active", if (isActive) "1" else "0")
                // An empty origin is treated like null and not sent.
                shipsFrom?.let { if (it.isNotEmpty()) writeTextField(dos, boundary, "ships_from", it) }
                shipsTo?.let {
                    // The list travels as one JSON text field, e.g. listOf("FR","DE") becomes
                    // ["FR","DE"]. An empty list is omitted.
                    if (it.isNotEmpty()) writeTextField(dos, boundary, "ships_to", json.encodeToString(ListSerializer(String.serializer()), it))
                }
                // Only null is skipped, so a weight of 0 is still sent as "0".
                weightGrams?.let { writeTextField(dos, boundary, "weight_grams", it.toString()) }

                // Variantes JSON
                variantsJson?.let { if (it.isNotEmpty()) writeTextField(dos, boundary, "variants", it) }

                // Options produit et combinaisons
                attributesJson?.let { if (it.isNotEmpty()) writeTextField(dos, boundary, "attributes", it) }
                // The JSON strings are passed through as given, without validation here.
                combinationsJson?.let { if (it.isNotEmpty()) writeTextField(dos, boundary, "combinations", it) }
                expressZoneIds?.let {
                    // Same JSON array encoding as ships_to.
                    if (it.isNotEmpty()) writeTextField(dos, boundary, "express_zone_ids", json.encodeToString(ListSerializer(String.serializer()), it))
                }
                tierType?.let { if (it.isNotEmpty()) writeTextField(dos, boundary, "tier_type", it) }
                priceTiersJson?.let { if (it.isNotEmpty()) writeTextField(dos, boundary, "price_tiers", it) }
                // Always written, unlike the optional fields around it.
                writeTextField(dos, boundary, "is_slow_delivery", if (isSlowDelivery) "1" else "0")
                // Sent only when slow delivery is on and the value is non-empty. With
                // isSlowDelivery=false and "12.00", no field is written.
                strikethroughPrice?.let { if (isSlowDelivery && it.isNotEmpty()) writeTextField(dos, boundary, "strikethrough_price", it) }

                // Images
                newImages.forEachIndexed { index, image ->
                    writeFileField(dos, boundary, "$imageFieldName[$index]", image.fileName, image.mimeType, image.data)
                }
                // The file part needs both bytes and a name. A missing name skips it silently. A
                // missing MIME type defaults to application/octet-stream.
                digitalFile?.let { bytes ->
                    val fileName = digitalFileName ?: return@let
                    writeFileField(
                        dos, boundary, "digital_file", fileName,
                        digitalFileMimeType ?: "application/octet-stream", bytes
                    )
                }
                // Image ids are sent as a JSON int array, e.g. [3,7]. Create never reaches this
                // because it passes null.
                deleteImages?.let {
                    if (it.isNotEmpty()) writeTextField(dos, boundary, "delete_images", json.encodeToString(ListSerializer(Int.serializer()), it))
                }
                // Same JSON int array encoding, giving the desired order of image ids.
                imageOrder?.let {
                    if (it.isNotEmpty()) writeTextField(dos, boundary, "image_order", json.encodeToString(ListSerializer(Int.serializer()), it))
                }
                // Zero is still sent; only null is skipped.
                primaryImageId?.let { writeTextField(dos, boundary, "primary_image_id", it.toString()) }

                // The closing delimiter carries two trailing dashes and ends the multipart body
                // opened by each "--boundary" line.
                dos.writeBytes("--$boundary--\r\n")
                dos.flush()
            }

            // Reading responseCode completes the exchange and blocks until the status arrives or
            // the read timeout hits.
            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                // A 2xx body is read fully as UTF-8 and decoded as a mutation response.
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                Result.success(json.decodeFromString<VendorProductMutationResponse>(body))
            } else {
                // The error body is best effort. A missing errorStream or a read error gives "",
                // so the status code is still reported.
                val errorBody = try {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                } catch (_: Exception) { "" }
                Result.failure(ApiException.fromHttpError(responseCode, errorBody))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A text part is the delimiter line, a Content-Disposition header, a blank line, the value as
     * UTF-8 bytes and a closing CRLF. Encoding the value as UTF-8 keeps accented titles intact.
     */
    private fun writeTextField(dos: DataOutputStream, boundary: String, name: String, value: String) {
        dos.writeBytes("--$boundary\r\n")
        dos.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        dos.write(value.toByteArray(Charsets.UTF_8))
        dos.writeBytes("\r\n")
    }

    /**
     * Like a text part, but it adds filename and a Content-Type header. The disposition line is
     * encoded as UTF-8 so non-ASCII file names keep all their characters.
     */
    private fun writeFileField(dos: DataOutputStream, boundary: String, name: String, fileName: String, mimeType: String, data: ByteArray) {
        dos.writeBytes("--$boundary\r\n")
        dos.write("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
        dos.writeBytes("Content-Type: $mimeType\r\n\r\n")
        dos.write(data)
        dos.writeBytes("\r\n")
    }

    /**
     * Duress mode picks a header that differs from the normal one only in its final q-value. If
     * the duress check throws, the normal value is used.
     */
    private fun getAcceptLanguage(): String {
        return try {
            if (MarketplaceApp.instance.pinManager.isDuressModeActive()) {
                "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.713"
            } else {
                "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.7"
            }
        } catch (_: Exception) {
            "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.7"
        }
    }

    /**
     * Splits on ";", trims each pair, takes the first one starting with XSRF-TOKEN= and
     * URL-decodes its value. For example, "a=1; XSRF-TOKEN=abc%3D" gives "abc=". Returns null when
     * no such cookie exists.
     */
    private fun extractCsrfToken(cookies: String?): String? {
        if (cookies.isNullOrEmpty()) return null
        return cookies.split(";").asSequence()
            .map { it.trim() }
            .find { it.startsWith("XSRF-TOKEN=") }
            ?.substringAfter("XSRF-TOKEN=")
            ?.let { URLDecoder.decode(it, "UTF-8") }
    }

    /**
     * One uploaded image per instance: fileName and mimeType go into the part headers and data is
     * written raw. Because data is a ByteArray, the generated equals compares array references, so
     * equal bytes in different arrays are not equal.
     */
    data class ImageUpload(
        val data: ByteArray,
        val fileName: String,
        val mimeType: String
    )
}
