/*
 * Serializable admin alert counts by severity plus an unacknowledged count; absent fields decode
 * as zero.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminAlertCountsDto(
    val unacknowledged: Int = 0,
    val critical: Int = 0,
    val warning: Int = 0,
    val info: Int = 0
)
