/*
 * Serializable request to create a livreur account; displayName is written as display_name and
 * phone defaults to null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorLivreurCreateRequest(
    val username: String,
    val password: String,
    @SerialName("display_name") val displayName: String,
    val phone: String? = null,
)
