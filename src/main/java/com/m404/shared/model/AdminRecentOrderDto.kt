/*
 * Maps one recent order between JSON and Kotlin through kotlinx serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing total decodes as 0.0, and a missing created_at decodes as null.
 */
@Serializable
data class AdminRecentOrderDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    val total: Double = 0.0,
    val currency: String,
    val status: String,
    @SerialName("created_at") val createdAt: String? = null
)
