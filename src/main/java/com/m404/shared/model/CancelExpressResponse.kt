/*
 * Serializable cancellation result; absent fields decode to false, empty text, or null order.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelExpressResponse(
    val success: Boolean = false,
    val message: String = "",
    val order: OrderDetailDto? = null,
)
