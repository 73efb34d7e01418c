/*
 * Serializable payload that requires name and template; a missing description decodes as null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorShopCreateRequest(
    val name: String,
    val description: String? = null,
    val template: String,
)
