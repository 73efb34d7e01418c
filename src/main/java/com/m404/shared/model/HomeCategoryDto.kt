/*
 * Models a category decoded from JSON; absent icon or products_count keys decode as null or 0.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeCategoryDto(
    val id: Int,
    val name: String,
    val slug: String,
    val icon: String? = null,
    @SerialName("products_count") val productsCount: Int = 0,
)
