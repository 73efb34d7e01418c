/*
 * Wraps the vendor express-zone endpoints and turns each PlatformHttpClient response into a Kotlin
 * Result. Every method sends one request and maps the HttpResult the same way: a success body is
 * decoded with the shared lenient Json, Unauthorized becomes UnauthorizedException, NotModified
 * becomes an ApiException with code 304, and other errors go through ApiException.fromHttpError.
 * The three methods that send a body first try to read an error message as their normal response
 * type, so a structured server reply can arrive as a success. Only the Json configuration and base
 * URL are shared, so calls need no particular order.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.CreateExpressZoneRequest
import com.m404.shared.model.ExpressScheduleSaveResponse
import com.m404.shared.model.ExpressZoneActionResponse
import com.m404.shared.model.ExpressZoneDetailResponse
import com.m404.shared.model.ExpressZoneListResponse
import com.m404.shared.model.SaveSchedulesRequest
import com.m404.shared.model.UpdateExpressZoneRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Vendor Express Zone API — CRUD for delivery zones and schedules.
 *
 * Endpoints:
 *   GET    /vendor/express-zones              — list all zones
 *   GET    /vendor/express-zones/{zoneId}     — zone detail
 *   POST   /vendor/express-zones              — create zone
 *   PUT    /vendor/express-zones/{zoneId}     — update zone
 *   DELETE /vendor/express-zones/{zoneId}     — delete zone
 *   GET    /vendor/express-zones/{zoneId}/schedules  — get schedules
 *   POST   /vendor/express-zones/{zoneId}/schedules  — save schedules
 */
class VendorExpressZoneApi(private val http: PlatformHttpClient) {

    private val json = Json {
        // Lets responses carry fields the models do not declare without failing the decode.
        ignoreUnknownKeys = true
        // A JSON null for a non-nullable property that has a default, or an unknown enum value, is
        // replaced by that property's default instead of failing.
        coerceInputValues = true
    }

    /**
     * Methods append the zone id and, for schedules, a further segment; zone "z1" gives
     * .../express-zones/z1/schedules.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/express-zones"

    suspend fun getZones(): Result<ExpressZoneListResponse> =
        when (val result = http.get(baseUrl)) {
            is HttpResult.Success -> {
                // A body that does not decode throws here, and the exception leaves the call
                // instead of becoming a Result failure.
                Result.success(json.decodeFromString<ExpressZoneListResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }

    suspend fun getZone(zoneId: String): Result<ExpressZoneDetailResponse> =
        when (val result = http.get("$baseUrl/$zoneId")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<ExpressZoneDetailResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }

    suspend fun createZone(request: CreateExpressZoneRequest): Result<ExpressZoneActionResponse> {
        // The request is encoded with the same Json instance that decodes the replies.
        val body = json.encodeToString(request)
        return when (val result = http.post(baseUrl, body)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<ExpressZoneActionResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> try {
                // The error message is tried as an action reply first; if the server sent, say,
                // code 422 with that JSON, the caller gets a success and must read the reply to
                // see the outcome. Any other text fails to decode and falls through to
                // fromHttpError with the same code and message.
                Result.success(json.decodeFromString<ExpressZoneActionResponse>(result.message))
            } catch (_: Exception) { Result.failure(ApiException.fromHttpError(result.code, result.message)) }
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun updateZone(zoneId: String, request: UpdateExpressZoneRequest): Result<ExpressZoneActionResponse> {
        val body = json.encodeToString(request)
        return when (val result = http.put("$baseUrl/$zoneId", body)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<ExpressZoneActionResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> try {
                // Same fallback as createZone: a structured error reply is returned as a success,
                // and anything else becomes an ApiException.
                Result.success(json.decodeFromString<ExpressZoneActionResponse>(result.message))
            } catch (_: Exception) { Result.failure(ApiException.fromHttpError(result.code, result.message)) }
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Sends no body, and unlike the create and update methods it does not try to read an error
     * message as a reply.
     */
    suspend fun deleteZone(zoneId: String): Result<ExpressZoneActionResponse> =
        when (val result = http.delete("$baseUrl/$zoneId")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<ExpressZoneActionResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }

    /**
     * Reading schedules decodes into the same type that saving them returns, so both calls give
     * callers one shape.
     */
    suspend fun getSchedules(zoneId: String): Result<ExpressScheduleSaveResponse> =
        when (val result = http.get("$baseUrl/$zoneId/schedules")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<ExpressScheduleSaveResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }

    suspend fun saveSchedules(zoneId: String, request: SaveSchedulesRequest): Result<ExpressScheduleSaveResponse> {
        val body = json.encodeToString(request)
        return when (val result = http.post("$baseUrl/$zoneId/schedules", body)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<ExpressScheduleSaveResponse>(result.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error        -> try {
                // As with createZone, an error message that decodes as a schedule reply is
                // returned as a success, and any other message becomes an ApiException.
                Result.success(json.decodeFromString<ExpressScheduleSaveResponse>(result.message))
            } catch (_: Exception) { Result.failure(ApiException.fromHttpError(result.code, result.message)) }
            is HttpResult.NotModified  -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
