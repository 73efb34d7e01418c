package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Vendor shop profile.
 */
@Serializable
data class VendorShopDto(
    val id: String,
    val name: String,
    val slug: String,
    val description: String? = null,
    val template: String? = null,
    @SerialName("accent_color") val accentColor: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_vacation") val isVacation: Boolean = false,
    @SerialName("vacation_message") val vacationMessage: String? = null,
    @SerialName("avatar_image") val avatarImage: String? = null,
    @SerialName("banner_image") val bannerImage: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
