/*
 * Holds the vendor accounting report as one serializable object, with period, summary, escrow,
 * wallet, breakdown and metrics sections decoded through kotlinx.serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits any key still decodes: sections become
 * empty instances, lists become empty and comparison and grossisteStats become null; SerialName
 * maps snake_case keys like top_products onto camelCase properties.
 */
@Serializable
data class VendorAccountingResponse(
    val period: AccountingPeriodDto = AccountingPeriodDto(),
    val summary: AccountingSummaryDto = AccountingSummaryDto(),
    @SerialName("escrow_summary") val escrowSummary: AccountingEscrowSummaryDto = AccountingEscrowSummaryDto(),
    @SerialName("wallet_summary") val walletSummary: AccountingWalletSummaryDto = AccountingWalletSummaryDto(),
    @SerialName("time_series") val timeSeries: List<TimeSeriesPointDto> = emptyList(),
    @SerialName("top_products") val topProducts: List<TopProductDto> = emptyList(),
    @SerialName("revenue_by_currency") val revenueByCurrency: List<RevenueByCurrencyDto> = emptyList(),
    @SerialName("payment_method_breakdown") val paymentMethodBreakdown: List<PaymentMethodBreakdownDto> = emptyList(),
    @SerialName("order_type_breakdown") val orderTypeBreakdown: List<OrderTypeBreakdownDto> = emptyList(),
    @SerialName("operational_metrics") val operationalMetrics: OperationalMetricsDto = OperationalMetricsDto(),
    val comparison: ComparisonDto? = null,
    @SerialName("grossiste_stats") val grossisteStats: GrossisteStatsDto? = null,
)
