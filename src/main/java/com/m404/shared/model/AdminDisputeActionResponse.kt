/*
 * Serializable result of an admin dispute action; missing fields decode as false and empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminDisputeActionResponse(
    val success: Boolean = false,
    val message: String = "",
)
