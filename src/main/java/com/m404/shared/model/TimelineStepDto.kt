/*
 * Holds one serializable timeline step; defaults let missing JSON keys decode, and isError reads
 * the key "is_error".
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TimelineStepDto(
    val step: String = "",
    val label: String = "",
    val timestamp: String? = null,
    val completed: Boolean = false,
    @SerialName("is_error") val isError: Boolean = false,
)
