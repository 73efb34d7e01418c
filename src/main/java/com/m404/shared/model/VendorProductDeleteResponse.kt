/*
 * Serializable result of a vendor product delete; missing keys decode as success false and an
 * empty message.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorProductDeleteResponse(
    val success: Boolean = false,
    val message: String = ""
)
