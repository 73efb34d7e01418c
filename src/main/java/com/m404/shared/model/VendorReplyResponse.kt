/*
 * Decodes the result of a vendor reply; every field has a default, so a missing success key reads
 * as false.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorReplyResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
