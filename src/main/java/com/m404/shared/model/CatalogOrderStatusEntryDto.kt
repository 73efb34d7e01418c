/*
 * One status-history entry for an order, decoded from JSON.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status is required; createdAt is kept as a raw string.
 */
@Serializable
data class CatalogOrderStatusEntryDto(
    val status: String,
    val comment: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
)
