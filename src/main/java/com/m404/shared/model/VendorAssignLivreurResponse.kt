/*
 * Result payload whose absent fields decode to false, empty text or null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorAssignLivreurResponse(
    val success: Boolean = false,
    val message: String = "",
    val error: String? = null,
)
