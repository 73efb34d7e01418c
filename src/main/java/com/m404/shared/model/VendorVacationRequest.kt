package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Turns vacation mode on or off; the message may be null.
 */
@Serializable
data class VendorVacationRequest(
    @SerialName("is_vacation") val isVacation: Boolean,
    @SerialName("vacation_message") val vacationMessage: String?,
)
