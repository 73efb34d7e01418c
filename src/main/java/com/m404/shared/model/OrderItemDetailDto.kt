package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One line of an order; the id is numeric and required.
 */
@Serializable
data class OrderItemDetailDto(
    val id: Int,
)
