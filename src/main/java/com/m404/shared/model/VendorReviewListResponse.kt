/*
 * Decodes one page of vendor reviews with pagination and stats, and every field has a default, so
 * keys missing from the JSON decode to empty values.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class VendorReviewListResponse(
    val reviews: List<VendorReviewDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val stats: VendorReviewStatsDto = VendorReviewStatsDto(),
    @SerialName("rating_distribution")
    val ratingDistributionRaw: JsonElement? = null,
) {
    /**
     * Recomputed on each read: {"5": 3} yields "5" to 3, a non-object or null yields an empty map,
     * and non-integer entries throw.
     */
    val ratingDistribution: Map<String, Int>
        get() = when (val raw = ratingDistributionRaw) {
            is JsonObject -> raw.mapValues { (_, v) -> v.jsonPrimitive.int }
            else -> emptyMap()
        }
}
