/*
 * Holds an admin's full view of one user as a single serializable payload: the user record is
 * required, and every other part has a default.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys to camelCase properties, and keys missing from the
 * input decode to an empty list or null.
 */
@Serializable
data class AdminUserDetailResponse(
    val user: AdminUserDetailDto,
    val wallets: List<AdminWalletDto> = emptyList(),
    val shop: AdminUserShopDto? = null,
    @SerialName("active_ban") val activeBan: AdminBanDto? = null,
    val bans: List<AdminBanDto> = emptyList(),
    @SerialName("recent_orders") val recentOrders: List<AdminRecentOrderDto> = emptyList(),
    val sessions: List<AdminSessionDto> = emptyList(),
    @SerialName("wallet_transactions") val walletTransactions: List<AdminUserWalletTransactionDto> = emptyList()
)
