package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Express driver assignment of an order; an absent status decodes as an empty string.
 */
@Serializable
data class OrderExpressAssignmentDto(
    val status: String = "",
)
