package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A transaction as shown to an admin. The username defaults to "-" when absent.
 */
@Serializable
data class AdminTransactionDto(
    val id: String,
    val type: String = "",
    val amount: Double = 0.0,
    val currency: String = "BTC",
    val status: String = "",
    val username: String = "-",
    val note: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
