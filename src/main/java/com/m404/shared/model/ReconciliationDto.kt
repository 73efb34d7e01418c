/*
 * Carries one reconciliation result between JSON and Kotlin: deposit, withdrawal, balance and
 * escrow totals, their differences and EUR equivalents, a list of known discrepancies, and an
 * optional on-chain solvency section. Each property maps to a snake_case key through SerialName,
 * except difference, which keeps its own name.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes: amounts become 0.0, the
 * list becomes empty, isBalanced becomes true, and the on-chain fields become null, so missing
 * on-chain data can be told apart from a zero balance.
 */
@Serializable
data class ReconciliationDto(
    @SerialName("total_deposits") val totalDeposits: Double = 0.0,
    @SerialName("total_withdrawals") val totalWithdrawals: Double = 0.0,
    @SerialName("net_flow") val netFlow: Double = 0.0,
    @SerialName("total_balances") val totalBalances: Double = 0.0,
    @SerialName("active_escrows") val activeEscrows: Double = 0.0,
    @SerialName("accounted_total") val accountedTotal: Double = 0.0,
    @SerialName("known_discrepancies") val knownDiscrepancies: List<KnownDiscrepancyDto> = emptyList(),
    @SerialName("known_discrepancies_total") val knownDiscrepanciesTotal: Double = 0.0,
    @SerialName("raw_difference") val rawDifference: Double = 0.0,
    @SerialName("raw_difference_eur") val rawDifferenceEur: Double = 0.0,
    val difference: Double = 0.0,
    @SerialName("is_balanced") val isBalanced: Boolean = true,
    @SerialName("eur_rate") val eurRate: Double = 0.0,
    @SerialName("net_flow_eur") val netFlowEur: Double = 0.0,
    @SerialName("difference_eur") val differenceEur: Double = 0.0,
    // On-chain verification
    @SerialName("on_chain_balance") val onChainBalance: Double? = null,
    @SerialName("on_chain_error") val onChainError: String? = null,
    @SerialName("db_obligations") val dbObligations: Double? = null,
    @SerialName("solvency_difference") val solvencyDifference: Double? = null,
    @SerialName("is_solvent") val isSolvent: Boolean? = null,
    @SerialName("solvency_difference_eur") val solvencyDifferenceEur: Double? = null,
)
