/*
 * Wraps a single order detail; `order` has no default, so decoding fails without it.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorOrderDetailResponse(
    val order: VendorOrderDetailDto,
)
