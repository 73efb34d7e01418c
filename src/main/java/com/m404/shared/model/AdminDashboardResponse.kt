/*
 * Holds the admin dashboard figures as one kotlinx.serialization model, mapping snake_case JSON
 * keys onto camelCase properties through @SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits a key still decodes and yields 0, an empty
 * string, list or map. Nothing ties the lengths of chartLabels, salesData and registrationData
 * together, so code pairing them by index must handle unequal sizes.
 */
@Serializable
data class AdminDashboardResponse(
    @SerialName("my_label")           val myLabel: String = "",
    @SerialName("my_share")           val myShare: String = "",
    @SerialName("active_users_24h")   val activeUsers24h: Int = 0,
    @SerialName("total_users")        val totalUsers: Int = 0,
    @SerialName("total_vendors")      val totalVendors: Int = 0,
    @SerialName("total_grossistes")   val totalGrossistes: Int = 0,
    @SerialName("orders_today")       val ordersToday: Int = 0,
    @SerialName("orders_week")        val ordersWeek: Int = 0,
    @SerialName("orders_month")       val ordersMonth: Int = 0,
    @SerialName("escrows_holding")    val escrowsHolding: Int = 0,
    @SerialName("escrows_holding_amount") val escrowsHoldingAmount: Map<String, Double> = emptyMap(),
    @SerialName("open_disputes")      val openDisputes: Int = 0,
    @SerialName("commissions_by_currency") val commissionsByCurrency: Map<String, Double> = emptyMap(),
    @SerialName("chart_labels")       val chartLabels: List<String> = emptyList(),
    @SerialName("sales_data")         val salesData: List<Int> = emptyList(),
    @SerialName("registration_data")  val registrationData: List<Int> = emptyList()
)
