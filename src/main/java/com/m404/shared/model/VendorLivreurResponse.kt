/*
 * Wraps a livreur result; absent keys decode as unsuccessful, with an empty message and a null
 * livreur.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorLivreurResponse(
    val success: Boolean = false,
    val livreur: VendorLivreurDto? = null,
    val message: String = "",
    val error: String? = null
)
