/*
 * Serializable withdrawal payload holding the amount, the destination address and a code sent
 * under the key totp_code.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WithdrawRequest(
    val amount: Double,
    val address: String,
    @SerialName("totp_code") val totpCode: String
)
