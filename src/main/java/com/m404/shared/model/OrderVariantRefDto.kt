/*
 * Serializable variant reference with integer id and name, both required during decoding.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderVariantRefDto(
    val id: Int,
    val name: String,
)
