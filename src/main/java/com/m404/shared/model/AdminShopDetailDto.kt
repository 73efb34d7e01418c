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
)
