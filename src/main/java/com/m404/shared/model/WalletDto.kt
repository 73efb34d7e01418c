package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Represents a single wallet with balance details.
 *
 * @property currency Currency code of the wallet.
 * @property balance Balance in the given currency.
 * @property pending Amount currently pending.
 * @property address Optional wallet address.
 */
@Serializable
data class WalletDto(
    val currency: String,
    val balance: Double = 0.0,
    val pending: Double = 0.0,
    val address: String? = null,
)
