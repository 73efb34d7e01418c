package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Replaces the schedules of an express zone; only the enabled days are listed.
 */
@Serializable
data class SaveSchedulesRequest(
    val schedules: List<ScheduleEntry>,
) {
    @Serializable
    data class ScheduleEntry(
        @SerialName("day_of_week") val dayOfWeek: Int,
        @SerialName("start_time") val startTime: String,
        @SerialName("end_time") val endTime: String,
    )
}
