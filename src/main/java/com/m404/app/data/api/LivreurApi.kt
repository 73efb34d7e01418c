/*
 * Wraps the delivery-driver ("livreur") and vendor HTTP endpoints as suspend functions that return
 * a Kotlin Result. Each method follows the same path: it encodes a request object to JSON when
 * there is a body, calls the shared TorAwareHttpClient, then maps the four HttpResult cases to a
 * decoded response or to an ApiException or UnauthorizedException failure. Livreur calls read a
 * bearer token from the "livreur" preferences at call time, while vendor calls pass no bearerToken
 * argument. Nothing here writes that token, so a caller must save it after a successful login
 * before the token-based calls can authenticate.
 */
package com.m404.app.data.api

import android.content.Context
import com.m404.app.MarketplaceApp
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.LivreurCashReceivedRequest
import com.m404.shared.model.LivreurCashReceivedResponse
import com.m404.shared.model.LivreurDeliveriesResponse
import com.m404.shared.model.LivreurDeliveryDetailResponse
import com.m404.shared.model.LivreurLoginRequest
import com.m404.shared.model.LivreurLoginResponse
import com.m404.shared.model.LivreurStatusUpdateRequest
import com.m404.shared.model.LivreurStatusUpdateResponse
import com.m404.shared.model.VendorAssignLivreurRequest
import com.m404.shared.model.VendorAssignLivreurResponse
import com.m404.shared.model.VendorExpressOrdersResponse
import com.m404.shared.model.VendorLivreurCreateRequest
import com.m404.shared.model.VendorLivreurResponse
import com.m404.shared.model.VendorLivreurUpdateRequest
import com.m404.shared.model.VendorLivreursResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import kotlinx.serialization.json.Json

/** Livreur API — uses /api/v1/livreur/ (livreur token) and /api/v1/vendor/ endpoints. */
class LivreurApi(private val http: TorAwareHttpClient) {

    /**
     * With ignoreUnknownKeys, response fields that the shared model classes do not declare are
     * skipped instead of making decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Every endpoint URL is built from this prefix, e.g. "$baseUrl/livreur/login" becomes
     * Constants.BASE_URL + "/api/v1/livreur/login".
     */
    private val baseUrl = Constants.BASE_URL + "/api/v1"

    /**
     * Reads preferences on every call instead of caching, so a token stored or cleared between
     * calls takes effect on the next request; returns null when no "token" key exists.
     */
    private fun getLivreurToken(): String? =
        MarketplaceApp.instance.getSharedPreferences("livreur", Context.MODE_PRIVATE)
            .getString("token", null)

    // ── Livreur auth ─────────────────────────────────────────────────────────

    suspend fun login(
        shopSlug: String,
        username: String,
        password: String,
    ): Result<LivreurLoginResponse> {
        // Login is the only livreur call sent without a bearer token, because it is the call that
        // obtains one.
        val body = json.encodeToString(
            LivreurLoginRequest.serializer(),
            LivreurLoginRequest(shopSlug, username, password),
        )
        // Success bodies are decoded without a try, so malformed JSON in a success response throws
        // out of this function instead of becoming a Result.failure.
        return when (val r = http.post("$baseUrl/livreur/login", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(LivreurLoginResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> {
                // On 401 the body is parsed as the same response type only to read its error
                // field; any parse exception, such as an empty or non-JSON body, yields null.
                val msg = try {
                    json.decodeFromString(LivreurLoginResponse.serializer(), r.body).error
                } catch (_: Exception) { null }
                // A server-supplied error message takes priority, and the fixed French text is
                // used only when msg is null.
                Result.failure(ApiException(401, msg ?: "Identifiants invalides."))
            }
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Ends the session on the server side only; the stored token is left untouched by this method.
     */
    suspend fun logout(): Result<Unit> {
        // An empty JSON object is sent because the endpoint takes no fields. Unlike the other
        // methods, NotModified maps to success here, so only Unauthorized and Error count as a
        // failed logout.
        return when (val r = http.post("$baseUrl/livreur/logout", "{}", bearerToken = getLivreurToken())) {
            is HttpResult.Success -> Result.success(Unit)
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.success(Unit)
        }
    }

    // ── Livreur deliveries ───────────────────────────────────────────────────

    suspend fun getDeliveries(): Result<LivreurDeliveriesResponse> {
        // The token is passed as given; when it is null, whether any Authorization header is sent
        // depends on TorAwareHttpClient.
        return when (val r = http.get("$baseUrl/livreur/deliveries", bearerToken = getLivreurToken())) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(LivreurDeliveriesResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Fetches one delivery by id.
     */
    suspend fun getDeliveryDetail(id: String): Result<LivreurDeliveryDetailResponse> {
        // The id is interpolated into the path unencoded, so getDeliveryDetail("history") builds
        // the same URL that getDeliveryHistory uses.
        return when (val r = http.get("$baseUrl/livreur/deliveries/$id", bearerToken = getLivreurToken())) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(LivreurDeliveryDetailResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Sends the new status string as given; accepted values are decided by the server, not checked
     * here.
     */
    suspend fun updateDeliveryStatus(id: String, status: String): Result<LivreurStatusUpdateResponse> {
        // The request carries only the status; the delivery is identified by the id in the path.
        val body = json.encodeToString(
            LivreurStatusUpdateRequest.serializer(),
            LivreurStatusUpdateRequest(status),
        )
        // Uses POST rather than PUT, unlike updateVendorLivreur.
        return when (val r = http.post("$baseUrl/livreur/deliveries/$id/status", body, bearerToken = getLivreurToken())) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(LivreurStatusUpdateResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Records the cash amount collected for a delivery.
     */
    suspend fun cashReceived(id: String, amount: Double): Result<LivreurCashReceivedResponse> {
        // The amount is sent as a JSON number taken straight from the Double, with no rounding or
        // sign check, so a value such as 12.5 is passed through unchanged.
        val body = json.encodeToString(
            LivreurCashReceivedRequest.serializer(),
            LivreurCashReceivedRequest(amount),
        )
        // The response is decoded as LivreurCashReceivedResponse, so the server must return JSON
        // even on success.
        return when (val r = http.post("$baseUrl/livreur/deliveries/$id/cash-received", body, bearerToken = getLivreurToken())) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(LivreurCashReceivedResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Returns the same response type as getDeliveries, so callers can render both lists with one
     * model.
     */
    suspend fun getDeliveryHistory(): Result<LivreurDeliveriesResponse> {
        // Same error mapping as the other livreur reads: 401 becomes UnauthorizedException and 304
        // becomes a failure with code 304.
        return when (val r = http.get("$baseUrl/livreur/deliveries/history", bearerToken = getLivreurToken())) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(LivreurDeliveriesResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Vendor livreurs ──────────────────────────────────────────────────────

    suspend fun getVendorLivreurs(): Result<VendorLivreursResponse> {
        // Vendor endpoints pass no bearerToken, so they never send the livreur token read by
        // getLivreurToken.
        return when (val r = http.get("$baseUrl/vendor/livreurs")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorLivreursResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Phone is the only optional field at creation; username, password and display name are always
     * included in the body.
     */
    suspend fun createVendorLivreur(
        username: String,
        password: String,
        displayName: String,
        phone: String?,
    ): Result<VendorLivreurResponse> {
        // Field order in the constructor call must match VendorLivreurCreateRequest's parameter
        // order, since arguments are positional.
        val body = json.encodeToString(
            VendorLivreurCreateRequest.serializer(),
            VendorLivreurCreateRequest(username, password, displayName, phone),
        )
        // A success body that fails to decode as VendorLivreurResponse throws from here.
        return when (val r = http.post("$baseUrl/vendor/livreurs", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorLivreurResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Every field defaults to null, so a caller can pass only the fields it wants to change, e.g.
     * isActive = false alone.
     */
    suspend fun updateVendorLivreur(
        id: String,
        displayName: String? = null,
        password: String? = null,
        phone: String? = null,
        isActive: Boolean? = null,
    ): Result<VendorLivreurResponse> {
        // All four values, null or not, are handed to VendorLivreurUpdateRequest positionally; how
        // nulls appear in the JSON depends on that class and the Json settings.
        val body = json.encodeToString(
            VendorLivreurUpdateRequest.serializer(),
            VendorLivreurUpdateRequest(displayName, password, phone, isActive),
        )
        // The only PUT in this class.
        return when (val r = http.put("$baseUrl/vendor/livreurs/$id", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorLivreurResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Deletion also expects a JSON VendorLivreurResponse back, so an empty success body would make
     * decoding throw.
     */
    suspend fun deleteVendorLivreur(id: String): Result<VendorLivreurResponse> {
        // The id goes into the path unencoded, as in the other id-based calls.
        return when (val r = http.delete("$baseUrl/vendor/livreurs/$id")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorLivreurResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Vendor express orders ────────────────────────────────────────────────

    suspend fun getVendorExpressOrders(): Result<VendorExpressOrdersResponse> {
        // Lists express orders for the vendor, which assignLivreur then acts on by order id.
        return when (val r = http.get("$baseUrl/vendor/express-orders")) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorExpressOrdersResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The order id goes in the path and the livreur id in the body.
     */
    suspend fun assignLivreur(orderId: String, livreurId: String): Result<VendorAssignLivreurResponse> {
        // Only livreurId is serialized, because the order is already named in the URL.
        val body = json.encodeToString(
            VendorAssignLivreurRequest.serializer(),
            VendorAssignLivreurRequest(livreurId),
        )
        // Unlike the livreur calls, a 401 here gives a bare UnauthorizedException with no server
        // message.
        return when (val r = http.post("$baseUrl/vendor/express-orders/$orderId/assign", body)) {
            is HttpResult.Success -> Result.success(
                json.decodeFromString(VendorAssignLivreurResponse.serializer(), r.body)
            )
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
