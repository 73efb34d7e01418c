/*
 * Holds one page of admin log entries, with pagination details and the admin and action lists sent
 * alongside.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of these
 * keys.
 */
@Serializable
data class AdminLogListResponse(
    val logs: List<AdminLogDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val admins: List<AdminLogAdminDto> = emptyList(),
    val actions: List<String> = emptyList(),
)
