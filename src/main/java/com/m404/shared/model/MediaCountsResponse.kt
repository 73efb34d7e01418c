/*
 * Carries media counts by type, plus a total, as a serializable response.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * A count missing from decoded input defaults to zero.
 */
@Serializable
data class MediaCountsResponse(
    val total: Int = 0,
    val image: Int = 0,
    val video: Int = 0,
    val audio: Int = 0,
    val document: Int = 0
)
