/*
 * Holds the address, QR code, retry flag and error of a reply; absent fields decode to null, and
 * retry to false.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class GenerateAddressResponse(
    val address: String? = null,
    val qrcode: String? = null,
    val retry: Boolean = false,
    val error: String? = null
)
