/*
 * Carries a serializable fee estimate whose three values default to zero when missing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * netAmount is read and written under the key net_amount.
 */
@Serializable
data class EstimateFeeResponse(
    val fee: Double = 0.0,
    @SerialName("net_amount") val netAmount: Double = 0.0,
    val amount: Double = 0.0
)
