/*
 * Shop record for admin user views; decoding fails without id, name and slug, while both flags
 * default to false.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminUserShopDto(
    val id: String,
    val name: String,
    val slug: String,
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("is_vacation") val isVacation: Boolean = false
)
