/*
 * Serializable delivery list wrapper; a missing list decodes as empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LivreurDeliveriesResponse(
    val deliveries: List<LivreurDeliveryDto> = emptyList(),
)
