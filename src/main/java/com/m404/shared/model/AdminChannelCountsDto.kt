/*
 * Serializable channel counts, each zero when its key is missing.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminChannelCountsDto(
    val total: Int = 0,
    val active: Int = 0,
    val inactive: Int = 0,
)
