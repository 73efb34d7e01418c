package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Paginated list of withdrawal requests: pagination metadata + the row array.
 */
@Serializable
data class WithdrawalsListResponse(
    @SerialName("data") val data: List<WithdrawalRequestDto> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("last_page") val lastPage: Int = 1,
    @SerialName("total") val total: Int = 0,
    @SerialName("per_page") val perPage: Int = 20,
)
