package com.m404.app.data.api

import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.GroupKeyEnvelopeDto
import com.m404.shared.model.GroupKeyEnvelopeRequest
import com.m404.shared.model.GroupKeySetupRequest
import com.m404.shared.model.GroupKeySetupResponse
import com.m404.shared.model.GroupKeysResponse
import com.m404.shared.model.ThreadDetailResponse
import com.m404.shared.model.UserPublicKeyResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient

class ThreadApi(
    private val http: TorAwareHttpClient
) {
    /**
     * All requests and responses share one JSON configuration, so encoding and decoding here
     * follow the same rules.
     */
    private val json = PlatformHttpClient.defaultJson

    /**
     * Remove group avatar.
     */
    suspend fun removeGroupAvatar(threadId: String): Result<ThreadDetailResponse> {
        // The response carries the updated thread detail, so callers get the thread state after
        // removal from the same decoded body.
        return when (val result = http.delete("${Constants.THREADS_URL}/$threadId/avatar")) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(ThreadDetailResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Group E2E Key APIs ──────────────────────────

    /**
     * Get public key for any user.
     */
    suspend fun getUserPublicKey(userId: String): Result<UserPublicKeyResponse> {
        return when (val result = http.get("${Constants.KEYS_USER_URL}/$userId", null, false)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(UserPublicKeyResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Get group keys.
     */
    suspend fun getGroupKeys(threadId: String): Result<GroupKeysResponse> {
        return when (val result = http.get("${Constants.THREADS_URL}/$threadId/keys", null, false)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(GroupKeysResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Setup initial group keys.
     */
    suspend fun setupGroupKeys(
        threadId: String,
        envelopes: Map<String, GroupKeyEnvelopeDto>
    ): Result<GroupKeySetupResponse> {
        // The map allows only one envelope per key, so a duplicate key is replaced before the
        // request is built.
        val body = json.encodeToString(GroupKeySetupRequest.serializer(), GroupKeySetupRequest(envelopes))
        return when (val result = http.post("${Constants.THREADS_URL}/$threadId/keys/setup", body)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(GroupKeySetupResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Key rotation.
     */
    suspend fun rotateGroupKeys(
        threadId: String,
        envelopes: Map<String, GroupKeyEnvelopeDto>
    ): Result<GroupKeySetupResponse> {
        // Rotation sends the same request shape as setup; only the endpoint path differs, so a
        // change to one body format must be matched in the other.
        val body = json.encodeToString(GroupKeySetupRequest.serializer(), GroupKeySetupRequest(envelopes))
        return when (val result = http.post("${Constants.THREADS_URL}/$threadId/keys/rotate", body)) {
            is HttpResult.Success ->
                Result.success(json.decodeFromString(GroupKeySetupResponse.serializer(), result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Add key envelope for a member.
     */
    suspend fun addMemberEnvelope(
        threadId: String,
        userId: String,
        epochId: String,
        encryptedKey: String,
        nonce: String,
        senderPublicKey: String
    ): Result<Unit> {
        // The argument order must match the constructor of GroupKeyEnvelopeRequest, because all
        // the text fields have the same type and a swap would still compile.
        val body = json.encodeToString(
            GroupKeyEnvelopeRequest.serializer(),
            GroupKeyEnvelopeRequest(userId, epochId, encryptedKey, nonce, senderPublicKey)
        )
        // Success yields Unit, so nothing from the response body reaches the caller.
        return postJson("${Constants.THREADS_URL}/$threadId/keys/envelope", body)
    }
}
