/*
 * Serializable request body holding one coordinate pair as doubles.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Serialized field names follow the properties: lat, lng.
 */
@Serializable
data class ExpressCheckRequest(
    val lat: Double,
    val lng: Double
)
