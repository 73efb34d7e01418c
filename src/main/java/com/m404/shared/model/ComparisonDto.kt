/*
 * Holds a previous accounting period with its summary, trends and time series, and serializes
 * them; missing JSON keys decode to each field's default.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys to these properties; trends has no SerialName, so its key
 * stays "trends".
 */
@Serializable
data class ComparisonDto(
    @SerialName("previous_period") val previousPeriod: AccountingPeriodDto = AccountingPeriodDto(),
    @SerialName("previous_summary") val previousSummary: AccountingSummaryDto = AccountingSummaryDto(),
    val trends: TrendsDto = TrendsDto(),
    @SerialName("previous_time_series") val previousTimeSeries: List<TimeSeriesPointDto> = emptyList()
)
