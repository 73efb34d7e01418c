/*
 * Outcome of a vendor order action; every field has a default, so input with missing keys still
 * decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorOrderActionResponse(
    val success: Boolean = false,
    val message: String = "",
    val item: VendorOrderItemStatusDto? = null,
)
