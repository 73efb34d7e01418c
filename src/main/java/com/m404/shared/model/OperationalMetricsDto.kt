/*
 * Carries operational metrics decoded from snake_case JSON. Delivery time and conversion rate stay
 * null when absent, while the repeat customer rate defaults to zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OperationalMetricsDto(
    @SerialName("avg_delivery_time_hours") val avgDeliveryTimeHours: Double? = null,
    @SerialName("repeat_customer_rate") val repeatCustomerRate: Double = 0.0,
    @SerialName("conversion_rate") val conversionRate: Double? = null,
)
