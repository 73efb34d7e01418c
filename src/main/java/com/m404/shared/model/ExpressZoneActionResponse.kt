/*
 * Decodes an express zone action result; absent JSON keys give failure, an empty message, and null
 * zone and error.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ExpressZoneActionResponse(
    val success: Boolean = false,
    val message: String = "",
    val zone: ExpressZoneDto? = null,
    val error: String? = null,
)
