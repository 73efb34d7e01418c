/*
 * Serializable list of express zones with optional commission info under JSON key commission_info;
 * an absent key decodes as an empty list or null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpressZoneListResponse(
    val zones: List<ExpressZoneDto> = emptyList(),
    @SerialName("commission_info") val commissionInfo: CommissionInfoDto? = null,
)
