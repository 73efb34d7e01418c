package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of catalog orders with its page bounds.
 */
@Serializable
data class CatalogPaginatedOrders(
    val data: List<CatalogOrderSummaryDto> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("last_page") val lastPage: Int = 1,
)
