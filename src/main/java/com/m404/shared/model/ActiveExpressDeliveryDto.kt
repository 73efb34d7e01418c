/*
 * Describes one active express delivery, read from snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and status are required; absent optional keys stay null.
 */
@Serializable
data class ActiveExpressDeliveryDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String? = null,
    @SerialName("livreur_name") val livreurName: String? = null,
    val status: String,
    @SerialName("assigned_at") val assignedAt: String? = null
)
