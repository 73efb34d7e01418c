/*
 * Holds five integer counts of a delivery hub summary under snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to 0, so a missing key decodes as zero instead of failing.
 */
@Serializable
data class DeliveryHubSummaryDto(
    @SerialName("pending_shipments") val pendingShipments: Int = 0,
    @SerialName("express_orders_pending") val expressOrdersPending: Int = 0,
    @SerialName("active_livreurs") val activeLivreurs: Int = 0,
    @SerialName("livreurs_on_delivery") val livreursOnDelivery: Int = 0,
    @SerialName("express_zones_count") val expressZonesCount: Int = 0
)
