/*
 * Holds a vendor delivery-hub payload for kotlinx.serialization: an optional summary plus two
 * lists read from snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes, with a null summary or
 * empty lists.
 */
@Serializable
data class VendorDeliveryHubResponse(
    val summary: DeliveryHubSummaryDto? = null,
    @SerialName("recent_orders_to_ship") val recentOrdersToShip: List<DeliveryHubOrderDto> = emptyList(),
    @SerialName("active_express_deliveries") val activeExpressDeliveries: List<ActiveExpressDeliveryDto> = emptyList()
)
