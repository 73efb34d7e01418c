/*
 * Shop reference for kotlinx serialization; no field has a default, so decoding needs all three
 * present.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class DisputeShopDto(
    val id: String,
    val name: String,
    val slug: String
)
