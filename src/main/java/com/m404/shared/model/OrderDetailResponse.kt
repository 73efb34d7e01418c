package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Wraps one order; decoding fails without it.
 */
@Serializable
data class OrderDetailResponse(
    val order: OrderDetailDto,
)
