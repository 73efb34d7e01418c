package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shop header of the shop detail page; decoding fails without name.
 */
@Serializable
data class ShopFullDto(
    val name: String,
    val description: String? = null,
    @SerialName("avatar_image") val avatarImage: String? = null,
    @SerialName("is_vacation") val isVacation: Boolean = false,
    @SerialName("vacation_message") val vacationMessage: String? = null,
    @SerialName("rating_avg") val ratingAvg: Double = 0.0,
    @SerialName("rating_count") val ratingCount: Int = 0,
    @SerialName("sales_count") val salesCount: Int = 0,
    @SerialName("disputes_count") val disputesCount: Int = 0,
    @SerialName("member_since") val memberSince: String? = null,
)
