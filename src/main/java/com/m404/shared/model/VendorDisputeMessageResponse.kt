package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes as success false.
 */
@Serializable
data class VendorDisputeMessageResponse(
    val success: Boolean = false,
    val error: String? = null,
)
