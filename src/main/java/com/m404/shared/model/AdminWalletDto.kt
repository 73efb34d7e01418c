/*
 * Serializable wallet amounts for one currency; missing balance or pending decode as zero.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminWalletDto(
    val currency: String,
    val balance: Double = 0.0,
    val pending: Double = 0.0
)
