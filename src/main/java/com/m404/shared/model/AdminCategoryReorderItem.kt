/*
 * Serializable id and position pair; sortOrder uses serial name sort_order, both required.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminCategoryReorderItem(
    val id: Int,
    @SerialName("sort_order")
    val sortOrder: Int,
)
