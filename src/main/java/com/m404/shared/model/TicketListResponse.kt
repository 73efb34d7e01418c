package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class TicketListResponse(
    val tickets: List<TicketListItemDto> = emptyList(),
)
