/*
 * Named attribute with its list of values, which defaults to empty when absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorAttributeDto(
    val name: String,
    val values: List<String> = emptyList(),
)
