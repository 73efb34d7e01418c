package com.m404.shared.model

import kotlinx.serialization.Serializable

/** Available shipping zone. */
@Serializable
data class AvailableShippingZoneDto(
    val id: String,
    val name: String,
    val rate: Double,
    val selected: Boolean = false
)
