/*
 * Resolves embeds through the v2 resolve endpoint and maps each HttpResult the same way DisputeApi
 * does. resolve builds the query string, getEmbed narrows the response to its embed, and
 * getEmbedJson re-encodes that embed with EmbedData's serializer. Unlike DisputeApi, this Json
 * ignores unknown keys but does not coerce input values, so a null in a non-nullable field makes
 * decoding throw.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.EmbedData
import com.m404.shared.model.EmbedResolveResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

class EmbedApi(private val http: PlatformHttpClient) {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun resolve(
        type: String,
        slug: String? = null,
        id: String? = null,
    ): Result<EmbedResolveResponse> {
        // Parameters are appended without encoding, and type always comes first. resolve("card",
        // slug = "abc") yields type=card&slug=abc, and with both optional values null the query is
        // just type=card.
        val params = buildString {
            append("type=$type")
            if (slug != null) append("&slug=$slug")
            if (id != null) append("&id=$id")
        }
        return when (val r = http.get("${Constants.BASE_URL}/api/v2/embeds/resolve?$params")) {
            is HttpResult.Success -> Result.success(json.decodeFromString(r.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(r.code, r.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /** The resolved embed of [type] (a blank [slug] is sent as none). */
    suspend fun getEmbed(type: String, slug: String, id: String? = null): Result<EmbedData> =
        resolve(type, slug.takeIf { it.isNotBlank() }, id).map { it.embed }

    /** The resolved embed as the JSON that an embed message carries. */
    suspend fun getEmbedJson(type: String, slug: String, id: String? = null): Result<String> =
        getEmbed(type, slug, id).map { json.encodeToString(EmbedData.serializer(), it) }
}
