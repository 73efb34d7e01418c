package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One message of a dispute thread; only id is required.
 */
@Serializable
data class VendorDisputeMessageDto(
    val id: String,
)
