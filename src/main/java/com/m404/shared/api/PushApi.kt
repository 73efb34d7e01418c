/*
 * Wraps the push-notification endpoints: subscribing and unsubscribing a device, reading and
 * writing its boolean settings, and fetching the caller's pending notifications. Every method
 * sends one request through PlatformHttpClient and maps the HttpResult into a Result. Unauthorized
 * becomes UnauthorizedException, and Error becomes an ApiException built from its code and
 * message. NotModified counts as success for the calls returning Unit, but as a 304 failure where
 * a body must be decoded. Request bodies are built as JSON text by hand, with string values quoted
 * through JsonPrimitive.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.NotificationSettingsResponse
import com.m404.shared.model.PendingNotificationsResponse
import com.m404.shared.model.SubscribeResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class PushApi(private val http: PlatformHttpClient) {

    /**
     * Only skips undeclared fields; decodeFromString is not wrapped, so a success body that fails
     * to parse throws out of the suspend call instead of becoming a failed Result.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun subscribe(deviceId: String): Result<SubscribeResponse> {
        // JsonPrimitive quotes and escapes the value
        val body = """{"device_id":${JsonPrimitive(deviceId)}}"""
        return when (val r = http.post("${Constants.BASE_URL}/api/v1/push/subscribe", body)) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<SubscribeResponse>(r.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun unsubscribe(deviceId: String): Result<Unit> {
        // URLEncoder applies form encoding, so a space becomes '+' (for example, "a b" is sent as
        // "a+b").
        val encoded = URLEncoder.encode(deviceId, "UTF-8")
        return when (val r = http.delete("${Constants.BASE_URL}/api/v1/push/unsubscribe?device_id=$encoded")) {
            is HttpResult.Success -> Result.success(Unit)
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.success(Unit)
        }
    }

    suspend fun updateSettings(deviceId: String, settings: Map<String, Boolean>): Result<Unit> {
        // For example, device "d1" with settings {push=true} gives
        // {"device_id":"d1","settings":{"push":true}}, and an empty map gives "settings":{}. Keys
        // are quoted through JsonPrimitive, and values are written as bare JSON booleans.
        val body = """{"device_id":${JsonPrimitive(deviceId)},"settings":{${settings.entries.joinToString(",") { "${JsonPrimitive(it.key)}:${it.value}" }}}}"""
        return when (val r = http.put("${Constants.BASE_URL}/api/v1/push/settings", body)) {
            is HttpResult.Success -> Result.success(Unit)
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.success(Unit)
        }
    }

    suspend fun getSettings(deviceId: String): Result<NotificationSettingsResponse> {
        val encoded = URLEncoder.encode(deviceId, "UTF-8")
        return when (val r = http.get("${Constants.BASE_URL}/api/v1/push/settings?device_id=$encoded")) {
            is HttpResult.Success -> {
                Result.success(json.decodeFromString<NotificationSettingsResponse>(r.body))
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Unlike the other calls, this one sends no device id; the request carries only the path.
     */
    suspend fun fetchMyPending(): Result<PendingNotificationsResponse> {
        return when (val r = http.get("${Constants.BASE_URL}/api/v1/push/my-pending")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<PendingNotificationsResponse>(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
