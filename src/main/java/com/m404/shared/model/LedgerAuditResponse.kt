/*
 * Serializable audit result pairing a wallet list with a summary; both default to empty when
 * absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LedgerAuditResponse(
    val wallets: List<LedgerWalletAuditDto> = emptyList(),
    val summary: LedgerAuditSummaryDto = LedgerAuditSummaryDto(),
)
