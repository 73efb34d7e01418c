/*
 * Mark-received reply; every field has a default, so even an empty JSON object decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkReceivedResponse(
    val success: Boolean = false,
    val message: String = "",
    val order: OrderDetailDto? = null,
    val error: String? = null,
)
