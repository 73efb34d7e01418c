/*
 * Serializable single-delivery wrapper; delivery has no default, so decoding requires it.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LivreurDeliveryDetailResponse(
    val delivery: LivreurDeliveryDto,
)
