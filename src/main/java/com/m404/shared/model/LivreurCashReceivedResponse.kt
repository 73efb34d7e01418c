/*
 * Serializable cash-received result; absent fields decode to false, empty text or null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LivreurCashReceivedResponse(
    val success: Boolean = false,
    val message: String = "",
    val discrepancy: Boolean = false,
    val error: String? = null,
)
