package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One line item of an admin order; a missing id decodes as an empty string.
 */
@Serializable
data class AdminOrderItemDto(
    val id: String = "",
)
