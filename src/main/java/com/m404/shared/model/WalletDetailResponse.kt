/*
 * Holds a wallet's detail payload for kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only wallet has no default, so decoding fails without it; any other absent key falls back to
 * zero, false or empty.
 */
@Serializable
data class WalletDetailResponse(
    val wallet: WalletDto,
    val rate: Double = 0.0,
    @SerialName("balance_eur")   val balanceEur: Double = 0.0,
    @SerialName("can_withdraw")  val canWithdraw: Boolean = false,
    val transactions: PaginatedTransactions = PaginatedTransactions(),
    @SerialName("withdrawal_requests") val withdrawalRequests: List<WithdrawalRequestDto> = emptyList(),
)
