/*
 * Serializable attribute name with its values, defaulting to an empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductAttributeDto(
    val name: String,
    val values: List<String> = emptyList(),
)
