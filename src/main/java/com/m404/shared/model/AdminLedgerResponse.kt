package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Admin ledger listing: reconciliation entries keyed by name, a page of
 * transactions, per-type counts and the available types and currencies.
 */
@Serializable
data class AdminLedgerResponse(
    val reconciliation: Map<String, ReconciliationDto> = emptyMap(),
    val transactions: List<AdminLedgerTransactionDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    @SerialName("type_counts") val typeCounts: Map<String, Int> = emptyMap(),
    val types: List<String> = emptyList(),
    val currencies: List<String> = emptyList(),
)
