package com.m404.shared.model

import kotlinx.serialization.Serializable

/** Generic response for admin order actions. */
@Serializable
data class AdminOrderActionResponse(
    val success: Boolean = false,
    val message: String = ""
)
