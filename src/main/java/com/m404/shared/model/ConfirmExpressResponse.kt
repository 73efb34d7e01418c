/*
 * Serializable result of an express confirmation, shaped like the delivery response minus its
 * released count; all fields default when JSON omits them.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmExpressResponse(
    val success: Boolean = false,
    val message: String = "",
    val order: OrderDetailDto? = null,
    val error: String? = null,
)
