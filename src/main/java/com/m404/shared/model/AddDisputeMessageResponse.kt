/*
 * Serializable reply to adding a dispute message; absent fields decode as false or null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AddDisputeMessageResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
