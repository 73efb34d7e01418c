package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * DTO zone panier (shared).
 */
@Serializable
data class ExpressCartZoneDto(
    val id: String,
    val name: String
)
