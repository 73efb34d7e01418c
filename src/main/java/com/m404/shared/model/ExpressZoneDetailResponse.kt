package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Envelope wrapper holding a single express zone under the `zone` key.
 */
@Serializable
data class ExpressZoneDetailResponse(
    val zone: ExpressZoneDto,
)
