package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of vendor ledger entries with its pagination fields.
 */
@Serializable
data class LedgerResponse(
    val data: List<LedgerEntryDto> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("last_page") val lastPage: Int = 1,
    val total: Int = 0,
)
