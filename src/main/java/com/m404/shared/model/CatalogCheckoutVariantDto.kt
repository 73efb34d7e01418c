/*
 * Pairs a variant's numeric id with its name for serialized checkout data.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogCheckoutVariantDto(
    val id: Int,
    val name: String
)
