package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shop block of the admin shop detail; every field has a default, so absent keys still decode.
 */
@Serializable
data class AdminShopDetailDto(
    val name: String? = null,
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("is_vacation") val isVacation: Boolean = false,
    @SerialName("vacation_message") val vacationMessage: String? = null,
    val id: String = "",
    val slug: String = "",
    val description: String? = null,
    @SerialName("shop_type") val shopType: String = "",
    @SerialName("eur_eligible") val eurEligible: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("products_count") val productsCount: Int = 0,
    @SerialName("rating_avg") val ratingAvg: String? = null,
    @SerialName("rating_count") val ratingCount: Int = 0,
    @SerialName("visit_count") val visitCount: Int = 0,
    @SerialName("escrows_holding") val escrowsHolding: Int = 0,
)
