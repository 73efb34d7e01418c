package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Vacation state saved by the server; absent keys decode as not on vacation.
 */
@Serializable
data class VendorVacationResponse(
    @SerialName("is_vacation") val isVacation: Boolean = false,
    @SerialName("vacation_message") val vacationMessage: String? = null,
)
