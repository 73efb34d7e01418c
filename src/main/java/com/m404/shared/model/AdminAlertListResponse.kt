/*
 * Holds one page of admin alerts with its pagination and counts; absent keys decode to empty
 * defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminAlertListResponse(
    val alerts: List<AdminAlertDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val counts: AdminAlertCountsDto = AdminAlertCountsDto(),
)
