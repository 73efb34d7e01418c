/*
 * Serializable admin channel list plus counts; defaults let payloads that omit either field still
 * decode.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminChannelListResponse(
    val channels: List<AdminChannelDto> = emptyList(),
    val counts: AdminChannelCountsDto = AdminChannelCountsDto()
)
