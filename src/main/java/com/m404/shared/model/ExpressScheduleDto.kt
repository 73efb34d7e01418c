package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One delivery slot of an express zone; day_of_week runs 0..6 and times may carry seconds.
 */
@Serializable
data class ExpressScheduleDto(
    @SerialName("day_of_week") val dayOfWeek: Int = 0,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
)
