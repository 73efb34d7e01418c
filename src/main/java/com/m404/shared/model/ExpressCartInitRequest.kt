/*
 * Serializable coordinates plus express_type, which falls back to delivery when a caller passes
 * none.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpressCartInitRequest(
    val lat: Double,
    val lng: Double,
    @SerialName("express_type") val expressType: String = "delivery"
)
