/*
 * Wraps the admin chat room endpoints: listing all rooms and updating one room by id. Each call
 * builds a URL under the versioned base path, sends it through the shared PlatformHttpClient, and
 * maps the four HttpResult variants onto a Kotlin Result. Success bodies are decoded with a
 * lenient Json that skips unknown keys and coerces invalid values to defaults. Unauthorized
 * becomes UnauthorizedException, and NotModified becomes an ApiException with code 304.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.AdminChatRoomActionResponse
import com.m404.shared.model.AdminChatRoomListResponse
import com.m404.shared.model.AdminChatRoomUpdateRequest
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class AdminChatApi(private val http: PlatformHttpClient) {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val baseUrl = "${Constants.BASE_URL}/api/v1"

    suspend fun getRooms(): Result<AdminChatRoomListResponse> {
        val url = "$baseUrl/admin/chat/rooms"
        return when (val response = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminChatRoomListResponse.serializer(), response.body))
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(response.code, response.message))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun updateRoom(id: String, request: AdminChatRoomUpdateRequest): Result<AdminChatRoomActionResponse> {
        // The id is inserted into the path as given, with no encoding.
        val url = "$baseUrl/admin/chat/rooms/$id"
        val body = json.encodeToString(AdminChatRoomUpdateRequest.serializer(), request)
        return when (val response = http.put(url, body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString(AdminChatRoomActionResponse.serializer(), response.body))
            is HttpResult.Error -> {
                // An error body may still carry an action response; fall back to an ApiException otherwise
                try {
                    // Here the error's message text is treated as a JSON body; if it parses, the
                    // call reports success and the HTTP error code is not kept.
                    val parsed = json.decodeFromString(AdminChatRoomActionResponse.serializer(), response.message)
                    Result.success(parsed)
                } catch (_: Exception) {
                    // Catching every Exception means any parse failure lands here, with the
                    // original code and raw message.
                    Result.failure(ApiException.fromHttpError(response.code, response.message))
                }
            }
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
