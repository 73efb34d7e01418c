package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * DTO variante panier (shared).
 */
@Serializable
data class ExpressCartVariantDto(
    val id: Int,
    val name: String
)
