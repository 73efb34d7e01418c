/*
 * Holds an order for kotlinx.serialization, mapping snake_case JSON keys to properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; absent keys decode as empty strings or zero.
 */
@Serializable
data class ReviewOrderDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String = "",
    val status: String = "",
    val total: Double = 0.0,
    @SerialName("created_at") val createdAt: String = "",
)
