/*
 * Describes an accounting period as from and to strings plus a label.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountingPeriodDto(
    val from: String = "",
    val to: String = "",
    val label: String = ""
)
